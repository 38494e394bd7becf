/*
 * Defines an empty final class that code outside it cannot instantiate or subclass.
 */
package manual;

public final class Manual {
    private Manual() {}
}
