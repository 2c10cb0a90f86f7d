package alverel;

/**
 * Kotlin has a concept of the __unit type__, a type that allows only one value, the `Unit` object.
 * This value doesn't have to be returned explicitly, as in the case of functions with no return value.
 */
public final class Unit {

    /**
     * The only instance; the private constructor makes identity comparison valid.
     */
    public static final Unit INSTANCE = new Unit();
    private Unit() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }

}
