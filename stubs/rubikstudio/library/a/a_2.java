// Stand-in for the wheel view library's slice: a text, b icon resource, c colour.
package rubikstudio.library.a;

public class a_2 {
    public String a;
    public int b;
    public int c;
}
