// Stand-in for the consent SDK's (User Messaging Platform) request parameters: keeps the under-age
// tag and the debug settings; nothing is fetched from a network.
package x2;

public class d_2 {
    final boolean underAge;
    final x2.a_2 debugSettings;

    private d_2(a_2 builder) {
        underAge = builder.underAge;
        debugSettings = builder.debugSettings;
    }

    /** The builder. */
    public static class a_2 {
        private boolean underAge;
        private x2.a_2 debugSettings;

        public a_2 c(boolean underAge) {
            this.underAge = underAge;
            return this;
        }

        public a_2 b(x2.a_2 debugSettings) {
            this.debugSettings = debugSettings;
            return this;
        }

        public d_2 a() {
            return new d_2(this);
        }
    }
}
