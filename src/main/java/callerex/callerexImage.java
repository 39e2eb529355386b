/*
 * Holds one picture copied into a 4-byte ABGR buffer, together with its on-screen rectangle, two
 * view flags and a list of colors made transparent. readImage or setImage must run first, because
 * the color and click methods read the buffer. setImage also resets the rectangle to the picture's
 * size and clears the color list. Each transparency call rewrites the alpha of every pixel whose
 * RGB matches. checkImageClick maps a screen point back into the buffer to test that pixel's
 * alpha.
 */
package callerex;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;

public class callerexImage {
	/**
	 * Each entry is a one-element array holding a full ARGB value.
	 */
	Vector<int[]> transColors;
	Rectangle posSize;
	String filename;
	BufferedImage image;
	boolean view;
	boolean viewwm;

	public callerexImage() {
		resetTransColor();
		posSize = new Rectangle();
		view = false;
		viewwm = true;
	}

	public void setImage(BufferedImage img, ImageObserver io) {
		resetTransColor();
		posSize.x = 0;
		posSize.y = 0;
		posSize.width = img.getWidth();
		posSize.height = img.getHeight();

		// Copying into an ABGR buffer gives every picture an alpha channel, so the translucency
		// test in setTransColor passes for images set here.
		image = new BufferedImage(posSize.width, posSize.height,
				BufferedImage.TYPE_4BYTE_ABGR);
		Graphics g = image.getGraphics();
		g.drawImage(img, 0, 0, io);
		g.dispose();
	}

	public void setFileName(String fname) {
		filename = fname;
	}

	public void setPoint(int x, int y) {
		posSize.x = x;
		posSize.y = y;
	}

	public void setPoint(Point p) {
		posSize.x = p.x;
		posSize.y = p.y;
	}

	public void setSize(int w, int h) {
		posSize.width = w;
		posSize.height = h;
	}

	public void setView(boolean v) {
		view = v;
	}

	public void setViewWithMouse(boolean v) {
		viewwm = v;
	}

	public int getX() {
		return posSize.x;
	}

	public int getY() {
		return posSize.y;
	}

	public int getWidth() {
		return posSize.width;
	}

	public int getHeight() {
		return posSize.height;
	}

	public boolean getView() {
		return view;
	}

	public boolean getViewWithMouse() {
		return viewwm;
	}

	public void setTransColor(int tc) {
		// This needs an image to be set, or the call fails on a null buffer.
		if (image.getColorModel().getTransparency() == Transparency.TRANSLUCENT) {
			int col[] = new int[1];
			col[0] = tc;
			transColors.add(col);
			setTransImage(tc);
		}
	}

	public void setTransColor(int x, int y, int alpha) {
		// For example, pixel 0xFF336699 with alpha 0 becomes 0x00336699.
		int tc = image.getRGB(x, y) & 0x00ffffff;
		tc = tc | alpha << 24;
		setTransColor(tc);
	}

	public void setTransColor(int color, int alpha) {
		int tc = color & 0x00ffffff;
		tc = tc | alpha << 24;
		setTransColor(tc);
	}

	/**
	 * Unlike setTransColor, this skips the translucency test and stores the caller's arrays
	 * themselves.
	 */
	public void setTransColors(Vector<int[]> tcs) {
		for (int n = 0; n < tcs.size(); n++) {
			transColors.add(tcs.get(n));
			int tc = tcs.get(n)[0];
			setTransImage(tc);
		}
	}

	public void resetTransColor() {
		transColors = new Vector<int[]>();
	}

	/**
	 * Matching ignores the current alpha, so a color already made transparent can be given a new
	 * alpha.
	 */
	public void setTransImage(int tc) {
		int width = image.getWidth();
		int height = image.getHeight();
		int color = tc & 0x00ffffff; // alpha 値だけ変更しているので
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int col0 = image.getRGB(x, y) & 0x00ffffff;
				if (col0 == color) {
					image.setRGB(x, y, tc);
				}
			}
		}
	}

	public boolean readImage(String filename, ImageObserver iob) {
		try {
			// The name is resolved against the working directory. On IOException, or a file that no
			// image reader reads, the current image is kept.
			BufferedImage bimg = ImageIO
					.read(new File("./" + filename));
			if (bimg == null)
				return false;
			setImage(bimg, iob);
			setFileName(filename);
		} catch (IOException ioe) {
			return false;
		}
		return true;
	}

	public boolean checkImageClick(int x, int y) {
		if (!view)
			return false;
		if (!posSize.contains(x, y)) {
			System.out.println(filename + "not contain x:" + x + "y:" + y);
			return false;
		}
		int px = (x - posSize.x);
		int py = (y - posSize.y);
		// map the on-screen position back to image pixel coordinates
		int bx = px * image.getWidth() / posSize.width;
		int by = py * image.getHeight() / posSize.height;
		System.out.println("bx:" + bx + "by:" + by);
		// The arithmetic shift leaves 0 only for alpha 0; alphas of 128 or more give negative
		// values.
		int col0 = image.getRGB(bx, by) >> 24;
		System.out.println("bx:" + bx + "by:" + by + "=>col0:" + col0);
		if (col0 == 0)
			return false;
		System.out.println(filename + "contain x:" + x + "y:" + y);
		return true;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		sb.append(filename);
		sb.append(" ");
		sb.append(posSize.x);
		sb.append(" ");
		sb.append(posSize.y);
		sb.append(" ");
		sb.append(posSize.width);
		sb.append(" ");
		sb.append(posSize.height);
		sb.append(" ");
		if (view)
			sb.append("1 ");
		else
			sb.append("0 ");
		if (viewwm)
			sb.append("1 ");
		else
			sb.append("0 ");
		// Colors are written in hex with no separator between them.
		for (int n = 0; n < transColors.size(); n++) {
			int tc = transColors.get(n)[0];
			sb.append(Integer.toHexString(tc));
		}
		sb.append(")");
		return sb.toString();
	}
}
