/*
 * Stores an id, name and value; the constructor takes id from its first argument and does not use
 * its second.
 */
package bmir.emoticon;

public final class NamedRef{

        public int id;
        public String name;
        public String value;
        public NamedRef(int a_mode,int a_kind,String a_name,String a_text) {
                id=a_mode;
                name=a_name;
                value=a_text;
        }
}
