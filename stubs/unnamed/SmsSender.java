package unnamed;

/**
 * STAND-IN for the SMS billing service's client (outside code; its real counterpart sends the
 * purchase SMS and reports the operator's answer). This stand-in sends nothing and answers
 * unpaid: queryStatus and sendSms answer 2, never 3 (paid), unless a test sets the static switch
 * paid, which is off by default and which no product code sets. So the licence purchase keeps
 * scene 13 locked and no coins, 历练 or revive stones are granted.
 * The game's calls to the platform go through its field sender, which the game's start sets.
 */
final class SmsSender {
    /**
     * Tests only: true makes the service answer paid (3).
     */
    static boolean paid;
    /**
     * The game's facade to the online platform, which the game's calls go through; GTS.initGame
     * makes it.
     */
    static GameFacade sender;
    /**
     * Above 0 once the phone has asked the player to confirm an SMS; the game's next key then
     * resumes it (GameCanvas clears it).
     */
    static int promptState;
    static String codeValue = "";
    private static int orders;

    /**
     * 3 when product can be bought by SMS now.
     */
    static int queryStatus(int product) {
        return paid ? 3 : 2;
    }

    /**
     * The SMS text of an order of the product: its code and the order's number.
     */
    static String buildCode(String productCode) {
        return productCode + (++orders);
    }

    /**
     * Sends body to address; 3 when the operator took the payment.
     */
    static int sendSms(String address, String body) {
        // Without the settings there is nothing to send, nor anywhere to send it.
        if (address == null || address.length() == 0 || body == null || body.length() == 0) {
            return 2;
        }
        promptState = 1;
        return paid ? 3 : 2;
    }

    /**
     * A new game starts with no order pending.
     */
    static void reset() {
        codeValue = "";
        promptState = 0;
    }
}
