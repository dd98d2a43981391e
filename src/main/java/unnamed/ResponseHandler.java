package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResponseHandler {

    public boolean finished;

    public int state;

    public int progress;

    GameListener listener;

    private GameView app;

    private RequestSender requestSender;

    private int tickCount;

    private Vector items;

    private int timeoutCount;

    private Vector rankEntries;

    public ResponseHandler(GameView app) {
        this.app = app;
        this.items = new Vector();
        this.rankEntries = new Vector();
        this.requestSender = new RequestSender(app, this);
    }

    public final void connect() {
        this.requestSender.open();
    }

    public final void disconnect() {
        this.requestSender.close();
    }

    public final void abort() {
        this.requestSender.cancel();
    }

    public final void dispatchResponses(Hashtable[] responses) {
        if (GameView.networkEnabled) {
            if (((GameState) this.app.getState()).onScreen) {
                this.app.getGameScreen().refresh();
            }
            // Images from the previous batch are dropped before this batch decodes new ones.
            GameState.images.removeAllElements();
        }
        for (int idx = 0; idx < responses.length; idx++) {
            Hashtable response = responses[idx];
            int typeIndex = -1;
            String action = getString(response, "type");
            int k = 0;
            // The position of "type" in ActionTypes.names selects the case below. An unknown or
            // missing type leaves -1, and the response is ignored.
            while (k < ActionTypes.names.length) {
                if (ActionTypes.names[k].equals(action)) {
                    typeIndex = k;
                    break;
                }
                k++;
            }
            switch (typeIndex) {
                case 0:
                    this.app.getGameScreen().addText(response);
                    break;
                case 1:
                    this.app.getGameScreen().addLink(response);
                    break;
                case 2:
                    this.app.getGameScreen().showTitle(response);
                    break;
                case 3:
                    setSetting(response, this.app);
                    break;
                case 4:
                    this.app.getGameScreen().clear();
                    break;
                case 5: {
                    String value = getString(response, "value");
                    if (value.length() > 0) {
                        try {
                            byte[] data = Base64Decoder.decode(value);
                            Image image = Image.createImage(data, 0, data.length);
                            GameState.images.addElement(image);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // addImage runs even when the value is empty or fails to decode, so no image
                    // is appended to GameState.images for that response.
                    this.app.getGameScreen().addImage(response);
                    break;
                }
                case 7: {
                    int id = getInt(response, "id", -1);
                    // The order matters. applyResult and handleResult update state before the
                    // listener is told, so the listener sees their effects.
                    Response result = parseResult(response);
                    this.applyResult(id, result);
                    this.handleResult(id, result);
                    this.listener.onResponse(id, result);
                    break;
                }
                case 8:
                    this.app.getGameScreen().showRanking(response);
                    break;
                case 9: {
                    GameScreen screen = this.app.getGameScreen();
                    int pixel = getInt(response, "pixel", 0);
                    // Scrolling accumulates across responses. Going past scrollLimit clears the
                    // screen.
                    screen.scrollOffset += pixel;
                    if (screen.scrollOffset > screen.scrollLimit) {
                        screen.clear();
                    }
                    break;
                }
                case 10: {
                    GameScreen screen = this.app.getGameScreen();
                    Request nAction = new Request();
                    nAction.redirect = true;
                    nAction.url = getString(response, "href");
                    RequestParam[] params = screen.parseParams(getString(response, "addField"));
                    nAction.setCache(getString(response, "cache"));
                    screen.pendingRequest = nAction;
                    ((GameState) screen).connection.send(nAction, params);
                    this.app.getGameScreen().showMessage("正在连接中...请稍后!");
                    // Returning here stops processing of any later responses in the batch. It also
                    // skips the trailing hideMessage and busy-message checks, so the "connecting"
                    // message stays up.
                    return;
                }
                case 11: {
                    Hashtable ht4 = response;
                    switch (getInt(ht4, "id", -1)) {
                        case 7: {
                            UserEntry entry2 = new UserEntry();
                            getString(ht4, "uid");
                            getInt(ht4, "age", 0);
                            getString(ht4, "dataKey");
                            getString(ht4, "dataValue");
                            getInt(ht4, "honor", 0);
                            getInt(ht4, "level", 0);
                            getInt(ht4, "lost", 0);
                            getString(ht4, "nickName");
                            getInt(ht4, "score", 0);
                            getInt(ht4, "sex", 0);
                            getInt(ht4, "status", 0);
                            getInt(ht4, "win", 0);
                            // Entries for ids 7, 8 and 10 are stored without their fields.
                            // handleResult only checks the type of the last element.
                            this.items.addElement(entry2);
                            break;
                        }
                        case 8:
                        case 10: {
                            FriendEntry entry = new FriendEntry();
                            getString(ht4, "uid");
                            getInt(ht4, "age", 0);
                            getString(ht4, "dataKey");
                            getString(ht4, "dataValue");
                            getInt(ht4, "level", 0);
                            getString(ht4, "nickName");
                            getInt(ht4, "score", 0);
                            getInt(ht4, "sex", 0);
                            this.items.addElement(entry);
                            break;
                        }
                        case 9: {
                            Entity entity = new Entity();
                            entity.uid = getString(ht4, "uid");
                            entity.age = getInt(ht4, "age", 0);
                            entity.dataKey = getString(ht4, "dataKey");
                            entity.dataValue = getString(ht4, "dataValue");
                            entity.nickname = getString(ht4, "nickName");
                            entity.score = getInt(ht4, "score", 0);
                            entity.sex = getInt(ht4, "sex", 0);
                            entity.time = getInt(ht4, "time", 0);
                            entity.type = getInt(ht4, "iType", 0);
                            this.items.addElement(entity);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (GameView.networkEnabled) {
            if (((GameState) this.app.getState()).onScreen) {
                this.app.getGameScreen().hideMessage();
            }
            // An empty page after the whole batch is reported as a busy network.
            if (this.app.getGameScreen().pageRows.size() == 0) {
                this.app.getGameScreen().showMessage("网络连接繁忙, 请稍后再试!");
            }
        }
    }

    private static Response parseResult(Hashtable response) {
        try {
            String code = getString(response, "code");
            String subCode = getString(response, "subCode");
            String msg = getString(response, "msg");
            Hashtable result;
            if (code.length() == 0 && subCode.length() == 0 && msg.length() == 0) {
                // "value" holds a short count followed by pairs of
                // (byte-length key, short-length value) strings
                byte[] bytes = getString(response, "value").getBytes("UTF-8");
                int pos = 0;
                // Lengths in the payload are UTF-8 byte counts, which is why "value" is re-encoded
                // to bytes before walking it. Key lengths are a signed byte, so a key longer than
                // 127 bytes reads as negative and makes the String constructor throw.
                short count = RequestSender.readShort(bytes, 0);
                pos += 2;
                if (count != 0) {
                    Hashtable table = new Hashtable(count);
                    for (int i = 0; i < count; i++) {
                        byte keyLength = bytes[pos];
                        pos++;
                        String key = new String(bytes, pos, keyLength, "UTF-8");
                        pos += keyLength;
                        short valueLength = RequestSender.readShort(bytes, pos);
                        pos += 2;
                        String value = new String(bytes, pos, valueLength, "UTF-8");
                        pos += valueLength;
                        table.put(key, value);
                    }
                    result = table;
                } else {
                    // A zero count leaves result null, so the getInt call below throws. The catch
                    // then turns that into Response(-1, -1, ""), the same as any malformed
                    // payload.
                    result = null;
                }
            } else {
                result = new Hashtable(3);
                result.put("code", code);
                result.put("subCode", subCode);
                result.put("msg", msg);
            }
            // A non-numeric "code" or "subCode" throws NumberFormatException here and also falls
            // through to the (-1, -1, "") response.
            return new Response(getInt(result, "code", -1), getInt(result, "subCode", -1), getString(result, "msg"));
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(-1, -1, "");
        }
    }

    private void applyResult(int id, Response result) {
        switch (id) {
            case 1:
                switch (result.getCode()) {
                    case 1:
                        if (this.app.getState().mode != 1) {
                            this.app.getState().setMode(1);
                        }
                        this.app.getState().showError(result.getMessage());
                        break;
                    case 2:
                        this.app.reset();
                        this.app.getState().showError(result.getMessage());
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (result.getCode()) {
                    case 0: {
                        // The counter cycles from 0 up to _vCInterval and back. With an interval
                        // of 3 it goes 0, 1, 2, 3, 0. Both settings must hold integer strings, or
                        // parseInt throws here.
                        int verifyValue = Integer.parseInt((String) this.app.settings.get("_vertifyValue"));
                        if (verifyValue == Integer.parseInt((String) this.app.settings.get("_vCInterval"))) {
                            verifyValue = 0;
                        } else {
                            verifyValue++;
                        }
                        this.app.settings.put("_vertifyValue", String.valueOf(verifyValue));
                        this.app.getState().update();
                        break;
                    }
                    case 1:
                        this.app.getState().showError(result.getMessage());
                        this.app.getState().setMode(5);
                        break;
                    default:
                        break;
                }
                break;
            default:
                // For other ids with the network disabled, the sender is closed instead of
                // refreshing the screen.
                if (GameView.networkEnabled) {
                    this.app.getState().update();
                    if (this.app.savedScreen != null) {
                        this.app.display.setCurrent(this.app.savedScreen);
                    }
                    break;
                }
                this.requestSender.close();
                break;
        }
    }

    public final void storeResponses(Hashtable[] responses) {
        // Setting finished lets tick() run the bar up to 100. Items from the previous exchange are
        // cleared here, before the next batch arrives.
        this.finished = true;
        this.items.removeAllElements();
        if (GameView.networkEnabled && ((GameState) this.app.getState()).onScreen) {
            this.app.getGameScreen().measurePage(responses);
        }
    }

    private static void setSetting(Hashtable setting, GameView app) {
        if (getString(setting, "name").endsWith("_server")) {
            ServerConfig.serverAddress = getString(setting, "value");
        }

        // Hashtable rejects null keys and values, so a setting without "name" or "value" throws
        // here. Names ending in "_server" also replace the server address.
        app.settings.put(setting.get("name"), setting.get("value"));
    }

    public static String getString(Hashtable params, String key) {
        String v;
        // Never returns null; a missing key gives "".
        if ((v = (String) params.get(key)) == null) {
            v = "";
        }

        return v;
    }

    public static int getInt(Hashtable params, String key, int defaultVal) {
        String val;
        // Missing or empty values give defaultVal. A non-numeric value throws
        // NumberFormatException to the caller.
        return (val = (String) params.get(key)) != null && val.length() != 0 ? Integer.parseInt(val) : defaultVal;
    }

    public final void tick() {
        if (state == 1) {
            if (finished) {
                // Once finished, the bar jumps 15 per tick, clamped at 100. From 38 that is 53,
                // 68, 83, 98, then 100, after which state drops to 0.
                progress += 15;
                if (progress > 100) {
                    progress = 100;
                }
                if (progress == 100) {
                    state = 0;
                    return;
                }
            } else {
                // While waiting, progress creeps one step every 8 ticks, starting on the first
                // tick because tickCount starts at 0. Within the 300-tick timeout that is 38
                // steps, so the bar reaches 38 at most before the timeout fires.
                if (progress < 40) {
                    if (tickCount++ % 8 == 0) {
                        progress++;
                    }
                }
                timeoutCount++;
                // The timeout fires on the 301st unfinished tick after begin(). It cancels the
                // send and reports the error, and state 0 stops further ticking.
                if (timeoutCount > 300) {
                    requestSender.cancel();
                    showError("连接超时, 请重试!");
                    state = 0;
                }
            }
        }
    }

    /**
     * Must be called before tick() so the bar, tick counter and timeout all start from zero.
     */
    public final void begin() {
        state = 1;
        progress = 0;
        tickCount = 0;
        finished = false;
        timeoutCount = 0;
    }

    public final void showError(String error) {
        // Nothing happens, including finished, when checkSeed0() is true. Otherwise finished lets
        // the progress bar complete.
        if (!GameCanvas.checkSeed0()) {
            if (GameView.networkEnabled) {
                app.getState().showError(error);
            } else {
                requestSender.close();
            }
            finished = true;
        }
    }

    private static void setRequestUrl(Request request, int id) {
        switch (id) {
            case 1:
                request.url = "invoke/pay.m?_type=1";
                return;
            case 2:
                request.url = "invoke/pay.m?_type=2";
                return;
            case 10:
                request.url = "index.m";
                return;
            case 12:
                request.url = "scoreTop.m";
                return;
            case 16:
                request.url = "profile.m";
                return;
            case 17:
                request.url = "loginInput.m";
                return;
            case 18:
                request.url = "verify.m";
                return;
            case 20:
                request.url = "onlineList.m";
                return;
            case 100:
                request.url = "help.m";
                return;
            case 101:
                request.url = "login.m";
                return;
            case 102:
                request.url = "logout.m";
                return;
            case 1001:
                request.url = "invoke/getUserInfo.m";
                return;
            case 1002:
                request.url = "invoke/getOppUserInfo.m";
                return;
            case 1003:
                request.url = "invoke/getServTime.m";
                return;
            case 1504:
                request.url = "invoke/getFeedInfo.m?_type=0";
                return;
            case 1505:
                request.url = "invoke/getFeedInfo.m?_type=1";
                return;
            case 1506:
                request.url = "invoke/getFeedInfo.m?_type=2";
                return;
            case 1507:
                request.url = "invoke/getFeedInfo.m?_type=3";
                return;
            case 1508:
                request.url = "invoke/getFeedInfo.m?_type=4";
                return;
            case 1509:
                request.url = "invoke/joinChallenge.m";
                return;
            case 1510:
                request.url = "invoke/giveUpChallenge.m";
                return;
            case 2002:
                request.url = "invoke/getRankData.m?_type=2";
                return;
            case 2003:
                request.url = "invoke/getRankData.m?_type=1";
                return;
            case 2005:
                request.url = "invoke/getRankData.m?_type=3";
                return;
            case 2100:
                request.url = "invoke/uploadData.m";
                return;
            // Unlisted ids leave request.url as it was.
            default:
                return;
        }
    }

    public final void request(int id) {
        Request action = new Request();
        setRequestUrl(action, id);
        action.params = new Hashtable();
        String uidParamName = (String) this.app.settings.get("_uid");
        String sidValue;
        // For id 18 only, the value of the "_uid" setting is used as a parameter name. The value
        // sent is whatever setting has that name.
        if (id == 18 && uidParamName != null
                && (sidValue = (String) this.app.settings.get(uidParamName)) != null) {
            action.params.put(uidParamName, sidValue);
        }
        addAuthParams(action);
        this.requestSender.send(action, null);
    }

    public final void send(Request request, RequestParam[] requestParams) {
        // Requests with an empty url are dropped silently, unlike request(int), which sends
        // whatever url the id produced.
        if (request.url.length() != 0) {
            requestSender.send(request, requestParams);
        }
    }

    private void addAuthParams(Request request) {
        String uid = (String) this.app.settings.get("_uid");
        String sid = (String) this.app.settings.get("_sid");
        String a8 = (String) this.app.settings.get("_a8");
        // Missing settings are sent as empty strings, because Hashtable cannot hold null. This
        // keeps all three keys present on every request.
        if (uid == null) {
            request.params.put("_uid", "");
        } else {
            request.params.put("_uid", uid);
        }
        if (sid == null) {
            request.params.put("_sid", "");
        } else {
            request.params.put("_sid", sid);
        }
        if (a8 == null) {
            request.params.put("_a8", "");
        } else {
            request.params.put("_a8", a8);
        }
    }

    protected final void submitScore(int score, String oppUin, int oppScore, int winner,
            String dataKey, String dataValue, String extInfo) {
        Request request = new Request();
        setRequestUrl(request, 2100);
        request.params = new Hashtable();
        addAuthParams(request);
        request.params.put("_score", String.valueOf(score));
        // These string arguments go into a Hashtable, so a null argument throws before anything is
        // sent.
        request.params.put("_oppUin", oppUin);
        request.params.put("_oppScore", String.valueOf(oppScore));
        request.params.put("_winner", String.valueOf(winner));
        request.params.put("_dataKey", dataKey);
        request.params.put("_dataValue", dataValue);
        request.params.put("_extInfo", extInfo);
        requestSender.send(request, null);
    }

    private void handleResult(int actionId, Response result) {
        switch (actionId) {
            case 6:
                return;
            case 7:
                if (items.size() <= 0 || !(items.elementAt(items.size() - 1) instanceof UserEntry)) {
                    break;
                }
                return;
            case 8:
            case 10: {
                if (items.size() <= 0 || !(items.elementAt(items.size() - 1) instanceof FriendEntry)) {
                    break;
                }
                return;
            }
            case 9:
                rankEntries.removeAllElements();
                for (int i = 0; items != null && i < items.size(); i++) {
                    int j;
                    if (!(items.elementAt(i) instanceof Entity)) {
                        continue;
                    }
                    Entity entity = (Entity) items.elementAt(i);
                    // Duplicate uids keep only the first entity seen. uid comes from getString, so
                    // it is never null and equals() is safe.
                    for (j = 0; j < rankEntries.size(); j++) {
                        Entity rankEntry = (Entity) rankEntries.elementAt(j);
                        if (entity.uid.equals(rankEntry.uid)) {
                            break;
                        }
                    }
                    if (j != rankEntries.size()) {
                        continue;
                    }
                    // The list is capped at 50 entries; the oldest is evicted first to make room.
                    if (rankEntries.size() == 50) {
                        rankEntries.removeElementAt(0);
                    }
                    rankEntries.addElement(entity);
                }
                break;
            default:
                break;
        }
    }

    public final Entity[] getRankEntries() {
        // Returns a new array, so the caller can keep it after the list changes; an empty list
        // gives a zero-length array.
        Entity[] entries = new Entity[rankEntries.size()];
        if (rankEntries.size() > 0) {
            rankEntries.copyInto(entries);
        }
        return entries;
    }

    public final void clearRankEntries() {
        rankEntries.removeAllElements();
    }

}
