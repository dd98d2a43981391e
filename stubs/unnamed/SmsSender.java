package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the SMS billing service's client (outside code; its real counterpart sends the
 * purchase SMS and reports the operator's answer). This stand-in sends nothing and answers
 * unpaid: queryStatus and sendSms answer 2, never 3 (paid), unless a test sets the static switch
 * paid, which is off by default and which no product code sets. So the licence purchase keeps
 * scene 13 locked and no coins, 历练 or revive stones are granted.
 * It also holds sender, the game's facade to the online platform (GameFacade), made by init where
 * the game starts.
 */
final class SmsSender {
    /**
     * Tests only: true makes the service answer paid (3).
     */
    static boolean paid;
    /**
     * The settings (JAD properties, else system properties) of the SMS text and of the number
     * purchases are sent to.
     */
    static final String BODY_PROPERTY = "GTS-Sms-Body";
    static final String ADDRESS_PROPERTY = "GTS-Sms-Address";
    static GameFacade sender;
    /**
     * Above 0 once the phone has asked the player to confirm an SMS; the game's next key then
     * resumes it (GameCanvas clears it).
     */
    static int promptState;
    static String codeValue = "";
    private static int orders;

    /**
     * Makes the platform facade for the game's MIDlet; game is the screen the platform returns
     * to, lock the game's lock its results are taken under.
     */
    static void init(MIDlet midlet, Displayable game, Object lock) {
        sender = new GameFacade(midlet, Display.getDisplay(midlet), game, new PlatformListener(lock), game.getWidth(),
                game.getHeight(), 10, 50, 0, 0, "\u793e\u533a");
        // The service's settings, read where the game starts: the fixed SMS text (mode 1) and the
        // number purchases are sent to.
        GameData.smsConfig = new String[]{setting(midlet, BODY_PROPERTY), setting(midlet, ADDRESS_PROPERTY)};
    }

    /**
     * The JAD property key or, without one, the system property of that name.
     */
    private static String setting(MIDlet midlet, String key) {
        String value = midlet.getAppProperty(key);
        return value != null ? value : System.getProperty(key);
    }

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
