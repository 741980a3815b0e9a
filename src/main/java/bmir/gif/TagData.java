/*
 * Each row is built by one of four constructors and then filled field by field through setField,
 * which takes a numeric code and a string. Name, username and number codes store the string as it
 * is; presence, hidden and id codes parse it as an integer. Codes with no case are ignored.
 */
package bmir.gif;

/**
 * One row of the contact list: a contact, a group or a section header. kind records which
 * constructor built it: 1 contact, 0 group, 4 mail section, 3 chat rooms section.
 */
public final class TagData {

    public byte aimPresence;

    public byte servicePresence;

    public int memberCount;

    public String mobileNumber;

    public byte gtalkPresence;

    public String yahooUsername;

    public String displayName;

    public String aimUsername;

    public String gtalkUsername;

    public byte hidden;

    public int kind;

    public byte presence;

    public String msnUsername;

    public byte msnPresence;

    public byte yahooPresence;

    public String username;

    public String groupName;

    public boolean collapsed;

    public int groupId;

    /**
     * Stays -1 until code 53 supplies an id.
     */
    public int contactId = -1;

    /**
     * Builds a contact row that starts visible (hidden 0); initPresence keeps only its low 8 bits.
     */
    public TagData(String s, int initPresence, int groupId, int unused) {
        this.kind = 1;
        this.displayName = s;
        this.groupId = groupId;
        this.presence = (byte)initPresence;
        this.hidden = 0;
    }

    /**
     * Builds a group row that starts expanded with no members.
     */
    public TagData(String name, int groupId, boolean unusedFlag, int unused) {
        this.kind = 0;
        this.groupName = name;
        this.collapsed = false;
        this.groupId = groupId;
        this.memberCount = 0;
    }

    public TagData(byte b) {
        this.kind = 4;
    }

    public TagData() {
        this.kind = 3;
    }

    /**
     * Numeric codes use Integer.parseInt, so non-numeric content throws NumberFormatException and
     * leaves the field unchanged. The byte casts keep only the low 8 bits, e.g. "300" stores 44.
     */
    public final void setField(int field, String content) {
        switch (field) {
            case 53: {
                this.contactId = Integer.parseInt(content);
                break;
            }
            case 55: {
                this.groupName = content;
                break;
            }
            case 1: {
                this.mobileNumber = content;
                break;
            }
            case 60: {
                this.msnPresence = (byte)Integer.parseInt(content);
                break;
            }
            case 58: {
                this.servicePresence = (byte)Integer.parseInt(content);
                break;
            }
            case 80: {
                this.gtalkPresence = (byte)Integer.parseInt(content);
                break;
            }
            case 54: {
                this.groupId = Integer.parseInt(content);
                break;
            }
            case 76: {
                this.yahooPresence = (byte)Integer.parseInt(content);
                break;
            }
            case 4: {
                this.displayName = content;
                break;
            }
            case 69: {
                this.presence = (byte)Integer.parseInt(content);
                break;
            }
            case 75: {
                this.yahooUsername = content;
                break;
            }
            case 79: {
                this.gtalkUsername = content;
                break;
            }
            case 78: {
                this.aimPresence = (byte)Integer.parseInt(content);
                break;
            }
            case 77: {
                this.aimUsername = content;
                break;
            }
            case 59: {
                this.msnUsername = content;
                break;
            }
            case 70: {
                this.hidden = (byte)Integer.parseInt(content);
                break;
            }
            case 57: {
                this.username = content;
                break;
            }
            default: {
                return;
            }
        }
    }

    /**
     * 0 increases memberCount and any other value decreases it; nothing stops it going below zero.
     */
    public final void adjustMemberCount(int change, int unused) {
        if (change == 0) {
            ++this.memberCount;
        } else {
            --this.memberCount;
        }
    }
}
