// Stand-in for the consent SDK's (User Messaging Platform) form error: a code and a message;
// nothing is fetched from a network.
package x2;

public class e_2 {
    private final int code;
    private final String message;

    public e_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** The error code. */
    public int a() {
        return code;
    }

    /** The error message. */
    public String b() {
        return message;
    }
}
