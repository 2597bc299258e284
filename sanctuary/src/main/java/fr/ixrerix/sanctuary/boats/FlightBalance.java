package fr.ixrerix.sanctuary.boats;

/**
 * Flight characteristics of a boat's actual passenger load.
 */
public final class FlightBalance {
    /**
     * Entity kinds that can power a boat in flight; each has its own role values in Engines.add.
     */
    public enum Kind {
        CHICKEN,
        BAT,
        PARROT,
        BEE,
        BLAZE,
        ALLAY,
        BREEZE
    }

    /**
     * Running totals over a boat's engines: count of engines, how many are chickens, and summed
     * role values used by profile.
     */
    public record Engines(int count, int chickens, double lift, double speed, double handling, double descent) {
        public static final Engines NONE = new Engines(0, 0, 0, 0, 0, 0);

        /**
         * Returns a new total with one more engine of this kind; night only changes the bat's
         * role.
         */
        public Engines add(Kind kind, boolean night) {
            // Each role is {lift, speed, handling, descent}.
            double[] role = switch (kind) {
                // Chicken: the baseline engine.
                case CHICKEN -> new double[] {1.00, 1.00, 1.00, 1.00};
                // Bat: stronger at night, weaker lift and handling by day.
                case BAT -> night
                        ? new double[] {1.15, 1.30, 1.55, 0.85}
                        : new double[] {0.75, 0.95, 1.30, 1.00};
                // Parrot: speed and handling specialist.
                case PARROT -> new double[] {0.75, 1.35, 1.50, 1.10};
                // Bee: strong lift, slow.
                case BEE -> new double[] {1.50, 0.80, 0.90, 0.65};
                // Blaze: the most lift but the weakest handling.
                case BLAZE -> new double[] {2.00, 1.10, 0.80, 1.15};
                // Allay: the tightest turning.
                case ALLAY -> new double[] {1.80, 1.50, 2.20, 0.60};
                // Breeze: the fastest engine.
                case BREEZE -> new double[] {1.30, 1.60, 1.80, 0.75};
            };
            return new Engines(
                    count + 1,
                    chickens + (kind == Kind.CHICKEN ? 1 : 0),
                    lift + role[0],
                    speed + role[1],
                    handling + role[2],
                    descent + role[3]);
        }
    }

    /**
     * @param power      lift divided by the carried mass
     * @param rise       ascent rate factor
     * @param descent    descent rate factor
     * @param speed      forward speed factor
     * @param response   turning responsiveness
     */
    public record Profile(double power, double rise, double descent, double speed, double response) {}

    private FlightBalance() {
    }

    /**
     * Profile for a load whose engines are all chickens.
     */
    public static Profile profile(int chickens, int passengers, int side) {
        // At least one engine is required; the profile divides by the engine count.
        if (chickens < 1) {
            throw new IllegalArgumentException("Flight engines");
        }
        // An all-chicken load has every role at 1.0 per engine, so each total simply equals the
        // chicken count.
        return profile(new Engines(chickens, chickens, chickens, chickens, chickens, chickens), passengers, side);
    }

    public static Profile profile(Engines engines, int passengers, int side) {
        return profile(engines, passengers, side, side);
    }

    public static Profile profile(Engines engines, int passengers, int columns, int rows) {
        // Rejects zero engines before dividing by count below, and bounds the boat to 1 to 3
        // columns and rows.
        if (engines.count() < 1 || passengers < 0 || columns < 1 || columns > 3 || rows < 1 || rows > 3) {
            throw new IllegalArgumentException("Flight load");
        }
        // Each row or column beyond the first adds a quarter of a passenger to the mass.
        double load = Math.max(1, passengers) + (columns + rows - 2) * 0.25;
        // Lift is summed over every engine, so power compares total lift with the mass it carries;
        // one chicken with one passenger gives 1.0, two chickens gives 2.0.
        double power = engines.lift() / load;
        return new Profile(
                power,
                Math.clamp(power, 0.30, 2.00),
                Math.clamp(engines.descent() / engines.count() / Math.sqrt(power), 0.35, 2.60),
                0.40 * Math.clamp(Math.sqrt(power) * engines.speed() / engines.count(), 0.50, 2.50),
                0.10 * Math.clamp(Math.sqrt(power) * engines.handling() / engines.count(), 0.50, 2.50));
    }
}
