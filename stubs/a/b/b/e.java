// Stand-in for a shrunk library class, which exists nowhere under this name: a_2 is a mutable
// boolean holder.
package a.b.b;

public final class e {
    public static final class a_2 {
        public boolean a;
    }
}
