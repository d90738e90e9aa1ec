package app.game.mobile.core.ui;

import app.game.mobile.core.ResourceUtil;

import billing.BillingService;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's MIDlet: creates the handler canvas that runs the game, shows its screens and its
 * load progress, and keeps the settings and the credits bought from the billing service.
 */
public abstract class GameCanvas extends MIDlet implements GameController {

	/** The billing variant the credits are asked for. */
	protected String variant;

	String appId;

	GameBaseCanvas handler;

	Gauge loadGauge;

	protected void setAppId(String appId) {
		this.appId = appId;
	}

	public abstract GameBaseCanvas createHandler();

	protected void startApp() {
		if (handler == null) {
			handler = createHandler();
			handler.loadAssets(this);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (handler != null) {
			handler.stop();
		}
	}

	public void showLoadProgress(int percent) {
		if (loadGauge == null) {
			loadGauge = new Gauge("Loading", false, 100, percent);
			Form form = new Form(null);
			form.append(loadGauge);
			show(form);
		}
		loadGauge.setValue(percent);
	}

	/**
	 * Shows the handler once its assets are loaded and starts its game thread.
	 */
	public void onLoadComplete(GameBaseCanvas canvas) {
		show(canvas);
		canvas.start();
	}

	public void show(Displayable displayable) {
		Display.getDisplay(this).setCurrent(displayable);
	}

	/**
	 * Closes the game.
	 */
	public void hide() {
		notifyDestroyed();
	}

	/**
	 * A mutable image of the canvas's size to draw the game in.
	 */
	public Image createBackBuffer(Canvas canvas) {
		return Image.createImage(canvas.getWidth(), canvas.getHeight());
	}

	/**
	 * Loads a 1-bit bitmap as large as the canvas, rows padded to whole bytes, most significant
	 * bit first, a set bit black.
	 */
	public Image loadImage(Canvas canvas, String path) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		int rowBytes = (width + 7) / 8;
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(0);
		try {
			byte[] bits = ResourceUtil.load(canvas, path, rowBytes * height);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if ((bits[y * rowBytes + x / 8] & (0x80 >> (x % 8))) != 0) {
						g.fillRect(x, y, 1, 1);
					}
				}
			}
		} catch (IOException e) {
			System.out.println("ERROR: " + e);
		}
		return image;
	}

	/**
	 * The value stored under the key, or null when none is.
	 */
	public String readSetting(String key) {
		try {
			RecordStore store = RecordStore.openRecordStore(key, false);
			try {
				return new String(store.getRecord(1));
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			return null;
		}
	}

	/**
	 * Stores the value under the key, where it outlasts the MIDlet. The last argument is taken
	 * for the callers' sake; settings are always written at once.
	 */
	public void writeSetting(String key, String value, boolean flag) {
		try {
			RecordStore store = RecordStore.openRecordStore(key, true);
			byte[] data = value.getBytes();
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			System.out.println("ERROR: " + e);
		}
	}

	/**
	 * Asks the billing service for credits: mode 1 when none were stored yet, 2 when they ran
	 * out or could not be read. True when they were granted.
	 */
	protected boolean requestCredits(int mode) {
		return BillingService.requestCredits(appId, variant, mode);
	}
}
