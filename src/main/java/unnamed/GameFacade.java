/*
 * Wraps one GameView, built in the constructor, and forwards each call to it: prompt opens a page,
 * upload submits a score and getItems returns the view's entities.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class GameFacade {
  private GameView view;

  public GameFacade(MIDlet midlet, Display display, Displayable prev, GameListener listener, int width, int height, int count, int tick, int viewport, int palette, String title) {
    // viewport and palette are not passed on; GameView gets fixed numbers in their place.
    view = new GameView(midlet, display, prev, listener, width, height, count, tick, 104, 216, 888888, title);
  }

  public final void prompt(int index, int value) {
    view.openPage(1, value);
  }

  public final void upload(int id, String question, int points, int type, String valueA, String valueB, String name) {
    view.submitScore(id, question, points, type, valueA, valueB, name);
  }

  public final Entity[] getItems() {
    return view.getItems();
  }
}
