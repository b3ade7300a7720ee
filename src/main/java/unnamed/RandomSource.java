/*
 * Abstract source of a Random, built with the ParameterizedBase argument 0.
 */
package unnamed;

import java.util.Random;

public abstract class RandomSource extends ParameterizedBase {
    public abstract Random getRandom();

    public RandomSource() {
        super(0);
    }
}
