package unnamed;

/**
 * STAND-IN for the SMS billing service's mode (outside code): 0 when purchases are paid by order
 * codes (buildCode), else by the fixed SMS text of the game's settings. The stand-in reads it
 * from the setting GTS-Billing-Mode (a system property), 0 when unset. Either way the stand-in
 * service answers unpaid (see SmsSender).
 */
final class Billing {
    static int mode() {
        String mode = System.getProperty("GTS-Billing-Mode");
        return mode == null ? 0 : Integer.parseInt(mode);
    }
}
