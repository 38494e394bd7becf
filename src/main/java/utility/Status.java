package utility;

/**
 * Represent a status of an operation that can succeed or not, with
 * an optional {@code description}.
 *
 */
public class Status {
    public static final Status OK;

    public static final Status ERROR;

    static {

        OK = new Status("OK");
        ERROR = new Status("ERROR");

    }

    public final String description;

    // Construct with an optional description
    public Status(String description) {
        this.description = description;
    }

    public Status() {
        // An empty description makes toString fall back to the hash code.
        this("");
    }

    /**
     * Uses the description when present, otherwise the hash code.
     */
    @Override
    public String toString() {
        // A null description throws here, so callers must pass non-null.
        if (!this.description.equals("")) {
            return "Status [" + this.description + "]";
        }
        else {
            return "Status [" + this.hashCode() + "]";
        }

    }

}
