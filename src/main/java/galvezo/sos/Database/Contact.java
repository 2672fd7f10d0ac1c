/*
 * Holds one contact's fields in memory with plain getters and setters and no checks, so any value
 * set, null included, is kept as given.
 */
package galvezo.sos.Database;

/**
 * One carer contact as stored in the nvt_contact table. The phone has the form "code-number".
 * A new contact has no colour yet (-1) and an empty email, which CarerDAO binds as it is.
 */
public class Contact {

    private int id;
    private String name;
    private String phone;
    private String email = "";
    /**
     * Stays -1 until a caller sets a colour; AppTest's saveContact helper sets the opaque
     * 0xFF336699 before saving.
     */
    private int color = -1;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
