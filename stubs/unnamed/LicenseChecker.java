package unnamed;

/**
 * Stand-in for the SMS billing service, which cannot be had here: every payment answers unpaid.
 */
public final class LicenseChecker {

    public static boolean pay(int service, int amount) {
        return false;
    }
}
