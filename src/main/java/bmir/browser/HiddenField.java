/*
 * Key and value strings, both set by the package-private constructor and public afterwards.
 */
package bmir.browser;

final class HiddenField
{
    public String key;
    public String value;

    HiddenField(String k, String v)
    {
        key = k;
        value = v;
    }
}
