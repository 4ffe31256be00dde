// Stand-in for Kotlin's Function0: a function of no arguments.
package unnamed;

@FunctionalInterface
public interface ep {
    Object a();
}
