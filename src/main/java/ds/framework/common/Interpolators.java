/*
 * Maps progress from 0 to 1 through a viscous-fluid curve: an exponential ease-in below the scaled
 * knee and an exponential approach above it, scaled so that input 1 returns exactly 1.
 */
package ds.framework.common;

public class Interpolators {
	private static float sViscousFluidScale = 8.0f;
    private static float sViscousFluidNormalize = 1.0f;

    static {
        // This runs while the normalizer is still 1, so it captures the raw value at 1 and then
        // inverts it.
        sViscousFluidNormalize = 1.0f / viscousFluid(1.0f);
    }
    
    public static float viscousFluid(float x) {
        x *= sViscousFluidScale;
        if (x < 1.0f) {
            x -= (1.0f - (float)Math.exp(-x));
        } else {
            // This equals the first branch at x = 1, 1 - (1 - e^-1), so the curve is continuous at
            // the knee.
            float start = 0.36787945f;
            x = 1.0f - (float)Math.exp(1.0f - x);
            x = start + (x * (1.0f - start));
        }
        x *= sViscousFluidNormalize;
        return x;
    }
}
