/*
 * Drives a 200x150 callerexDisplay inside a shown Frame the way a caller would. It feeds the
 * display generated PNG stripe images and sends it mouse and key events directly. It then checks
 * the pixels of disp_buf01 and the fields commandCode, busy, buttonvalue, cellvalue, presskey and
 * overd. Each test runs between show, which waits until the display is on screen, and dispose.
 * Long-running commands are awaited with waitIdle before any pixel is read.
 */
package callerex;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives callerexDisplay as a caller does, inside a shown Frame.
 */
public class callerexDisplayTest {

	/**
	 * Each test gets a fresh folder for its images, and the folder is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Frame frame;
	callerexDisplay display;

	@Before
	public void show() throws Exception {
		display = new callerexDisplay(200, 150);
		frame = new Frame();
		frame.add(display);
		frame.pack();
		frame.setVisible(true);
		// Polls for up to 500 × 10 ms, about 5 s, until the frame is really on screen.
		for(int n=0;n<500 && !display.isShowing();n++)
			Thread.sleep(10);
		// An empty task queued and awaited returns only after the events queued before it have
		// run, so pending layout and paint work is done before the test starts.
		EventQueue.invokeAndWait(() -> {});
	}

	@After
	public void dispose() {
		// Releases the frame's native window so the next test starts with a new one.
		frame.dispose();
	}

	/** Writes an image of vertical stripes, one per colour, and returns its name relative to the working directory. */
	String png(int w, int h, int... rgbs) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for(int x=0;x<w;x++)
			for(int y=0;y<h;y++)
				img.setRGB(x, y, rgbs[x*rgbs.length/w]);
		File f = tmp.newFile();
		ImageIO.write(img, "png", f);
		// setCellImage is given a path relative to the working directory, so the absolute temp
		// path is relativized against it.
		return Paths.get("").toAbsolutePath().relativize(f.toPath()).toString();
	}

	void waitIdle() throws Exception {
		// Waits for up to 1000 × 10 ms for both the command and the busy flag to clear. The
		// asserts that follow turn a timeout into a failure instead of a silent pass.
		for(int n=0;n<1000 && (display.commandCode!=0 || display.busy);n++)
			Thread.sleep(10);
		assertEquals(0, display.commandCode);
		assertFalse(display.busy);
	}

	int shown(int x, int y) {
		// Masks off alpha so results compare with plain RGB constants, where 0 is black.
		return display.disp_buf01.getRGB(x, y) & 0xFFFFFF;
	}

	/** Rows from y0 to y1 (exclusive) with a pixel that is not black, as a string of '#' and '.'. */
	String inkRows(int y0, int y1, int step) {
		StringBuilder sb = new StringBuilder();
		// Each group of step rows yields one character, '#' if any pixel in it is not black.
		// inkRows(0,150,150) sums up the whole display as one character.
		for(int y=y0;y<y1;y+=step){
			boolean ink = false;
			for(int yy=y;yy<y+step;yy++)
				for(int x=0;x<display.disp_buf01.getWidth();x++)
					ink |= shown(x, yy)!=0;
			sb.append(ink ? '#' : '.');
		}
		return sb.toString();
	}

	void mouse(int id, int x, int y) {
		// Component.dispatchEvent handles the event on the calling thread before returning, so the
		// asserts right after it see the result.
		display.dispatchEvent(new MouseEvent(display, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	void click(int x, int y) {
		mouse(MouseEvent.MOUSE_PRESSED, x, y);
		mouse(MouseEvent.MOUSE_RELEASED, x, y);
	}

	void key(int code, char c) {
		// Only KEY_RELEASED is sent; that is the event these tests expect the display to act on.
		display.dispatchEvent(new KeyEvent(display, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, c));
	}

	@Test
	public void createsDisplayWithBuffersTextAreaAndCells() {
		callerexDisplay d = new callerexDisplay();
		assertEquals(800, d.disp_buf00.getWidth());
		assertEquals(600, d.disp_buf01.getHeight());
		// The text area keeps a margin of 10 at the sides and 30 at top and bottom: 800-20=780
		// wide and 600-60=540 high.
		assertEquals(new Rectangle(10, 30, 780, 540), d.txtArea);
		assertEquals(3, d.cellImages.length);

		display.setBounds(300, 200);
		assertEquals(300, display.disp_buf00.getWidth());
		assertEquals(200, display.disp_buf01.getHeight());
		// The same rule on 300x200 gives 280 by 140.
		assertEquals(new Rectangle(10, 30, 280, 140), display.txtArea);
		display.setCellNumber(5);
		assertEquals(5, display.cellImages.length);
	}

	@Test
	public void loadsImageIntoCellAtOrigin() throws Exception {
		String name = png(20, 10, 0xFF0000);
		assertTrue(display.setCellImage(1, name));
		callerexImage cell = display.cellImages[1];
		assertEquals(new Rectangle(0, 0, 20, 10), cell.posSize);
		assertEquals(0xFF0000, cell.image.getRGB(5, 5) & 0xFFFFFF);
		assertTrue(cell.toString().startsWith("(" + name + " 0 0 20 10 "));
	}

	@Test
	public void missingFileGivesFalseAndKeepsTheImage() throws Exception {
		String name = png(20, 10, 0xFF0000);
		display.setCellImage(0, name);
		display.setCellPosition(0, 5, 6);
		// pom.xml exists but is not an image, so it fails just like a missing file. Neither
		// failure changes the loaded file or the position.
		assertFalse(display.setCellImage(0, "no-such-file.png"));
		assertFalse(display.setCellImage(0, "pom.xml"));
		assertEquals(name, display.cellImages[0].filename);
		assertEquals(new Rectangle(5, 6, 20, 10), display.cellImages[0].posSize);
		assertFalse(display.setCellImage(2, "no-such-file.png"));
	}

	@Test
	public void placesAndSizesCell() throws Exception {
		display.setCellImage(0, png(10, 10, 0x00FF00));
		display.setCellPosition(0, 30, 40);
		display.setCellSize(0, 20, 5);
		display.viewDisplay("1");
		waitIdle();
		// The size 20x5 at (30,40) covers x 30..49 and y 40..44. The image is drawn scaled to the
		// cell size, not at its own 10x10.
		assertEquals(0x00FF00, shown(30, 40));
		assertEquals(0x00FF00, shown(49, 44));
		assertEquals(0, shown(50, 44));
		assertEquals(0, shown(49, 45));
	}

	@Test
	public void placeholderPositionsFollowDisplayAndCellSize() throws Exception {
		display.setBounds(300, 200);
		display.setCellImage(0, png(40, 20, 0x00FF00));
		// Placeholders resolve against display and cell size. For 300x200 and 40x20: right
		// 300-40=260, lower 200-20=180, center (300-40)/2=130, middle (200-20)/2=90. Names are
		// trimmed and case-insensitive, an unknown name gives 0, and a plain 7 is used as is.
		int[][] cases = {
			{display.getPositionCode("_left"), display.getPositionCode("_upper"), 0, 0},
			{display.getPositionCode(" _Right "), display.getPositionCode("_lower"), 260, 180},
			{display.getPositionCode("_center"), display.getPositionCode("_middle"), 130, 90},
			{display.getPositionCode("_nowhere"), 7, 0, 7},
		};
		for(int[] c : cases){
			display.setCellPosition(0, c[0], c[1]);
			assertEquals(Arrays.toString(c), c[2], display.cellImages[0].getX());
			assertEquals(Arrays.toString(c), c[3], display.cellImages[0].getY());
		}
	}

	@Test
	public void showsAndHidesCells() throws Exception {
		String name = png(10, 10, 0xFFFFFF);
		for(int n=0;n<3;n++)
			display.setCellImage(n, name);
		// In a view string '1' shows a cell, '0' hides it and '-' leaves it as it was.
		display.setCellView("10-");
		assertArrayEquals(new boolean[]{true, false, false}, views());
		display.setCellView("-11");
		assertArrayEquals(new boolean[]{true, true, true}, views());
		// 5, binary 101, shows cells 0 and 2 and hides cell 1.
		display.setCellView(5);
		assertArrayEquals(new boolean[]{true, false, true}, views());
		display.setCellView(0, 0);
		display.setCellView(1, " TRUE");
		assertArrayEquals(new boolean[]{false, true, true}, views());
		display.setCellView(2, "false");
		display.setCellView(0, 1);
		assertArrayEquals(new boolean[]{true, true, false}, views());
	}

	boolean[] views() {
		boolean[] v = new boolean[display.cellImages.length];
		for(int n=0;n<v.length;n++)
			v[n] = display.cellImages[n].getView();
		return v;
	}

	@Test
	public void transparentColoursShowTheSceneBelow() throws Exception {
		display.setCellImage(0, png(200, 150, 0x0000FF));
		// Five 10-pixel stripes. The four calls below each make one stripe colour transparent, so
		// x 5, 15, 25 and 35 show cell 0's blue. Only the fifth stripe stays.
		display.setCellImage(1, png(50, 10, 0x110000, 0x220000, 0x330000, 0x440000, 0x550000));
		display.setTransColor(1, 0x00110000);
		display.setTransColor(1, 0x220000, 0);
		display.setTransColor(1, 25, 5, 0);
		Vector<int[]> list = new Vector<int[]>();
		list.add(new int[]{0x00440000});
		display.cellImages[1].setTransColors(list);
		display.viewDisplay("11");
		waitIdle();
		assertEquals(0x0000FF, shown(5, 5));
		assertEquals(0x0000FF, shown(15, 5));
		assertEquals(0x0000FF, shown(25, 5));
		assertEquals(0x0000FF, shown(35, 5));
		assertEquals(0x550000, shown(45, 5));
	}

	@Test
	public void viewDisplayShowsComposedScene() throws Exception {
		display.setCellImage(0, png(20, 20, 0xFF0000));
		display.setCellPosition(0, 10, 10);
		display.viewDisplay("1");
		waitIdle();
		assertEquals(0xFF0000, shown(10, 10));
		assertEquals(0xFF0000, shown(29, 29));
		assertEquals(0, shown(30, 30));
		assertEquals(0, shown(9, 9));

		display.setCellView(0, 0);
		// With no argument the current view flags are used, so hiding cell 0 leaves the area
		// black.
		display.viewDisplay();
		waitIdle();
		assertEquals(0, shown(10, 10));
	}

	@Test
	public void everyTransitionEndsWithTheNewSceneShown() throws Exception {
		display.setCellImage(0, png(200, 150, 0xFF0000));
		display.setCellImage(1, png(200, 150, 0x00FF00));
		String[] names = {"_noeffect", "_zoomin", "_mosaic", "_fadein", "_wipe", "_hash", "_bookleft", "_bookright", "_unknown"};
		for(int n=0;n<names.length;n++){
			// Even steps show cell 0 (red) and odd steps cell 1 (green). An unknown name falls
			// back to no effect, so it must still end on the new scene.
			display.transitionDisplay(n%2==0 ? "10" : "01", display.getTransitionCode(names[n]), new JongScripter());
			waitIdle();
			int expected = n%2==0 ? 0xFF0000 : 0x00FF00;
			assertEquals(names[n], expected, shown(0, 0));
			assertEquals(names[n], expected, shown(199, 149));
			assertEquals(names[n], expected, shown(100, 75));
		}
		display.setCellView("10");
		// This overload takes the view from the flags set by setCellView.
		display.transitionDisplay(callerexDisplay.EFE_WIPE, new JongScripter());
		waitIdle();
		assertEquals(0xFF0000, shown(150, 100));
	}

	@Test
	public void transitionNamesAreTrimmedAndUnknownMeansNoEffect() {
		assertEquals(callerexDisplay.EFE_FADEIN, display.getTransitionCode(" _FadeIn "));
		assertEquals(callerexDisplay.EFE_BOOK_RIGHT, display.getTransitionCode("_bookright"));
		// A name without its leading underscore is not matched and gives no effect.
		assertEquals(callerexDisplay.EFE_NOEFFECT, display.getTransitionCode("fadein"));
	}

	@Test
	public void drawTextWaitsForKeyOrClick() throws Exception {
		display.setTextFont("Dialog", "bold", 16);
		display.setFontColor(0xFFFF00, 0x0000FF);
		display.setTextArea(10, 10, 180, 100);
		display.drawText("HI");
		// drawText returns with commandCode 1011 still set; the key or click that follows clears
		// it.
		assertEquals(1011, display.commandCode);
		boolean yellow = false;
		for(int x=10;x<60;x++)
			for(int y=10;y<40;y++)
				yellow |= shown(x, y)==0xFFFF00;
		assertTrue(yellow);
		key(KeyEvent.VK_A, 'a');
		assertEquals(0, display.commandCode);
		assertEquals('a', display.presskey);

		// A leading '+' appends to the current text instead of replacing it.
		display.drawText("+HO");
		assertEquals("HIHO", display.text);
		mouse(MouseEvent.MOUSE_RELEASED, 50, 50);
		assertEquals(0, display.commandCode);
		// A mouse release also ends the wait, storing a space as the key.
		assertEquals(' ', display.presskey);

		display.drawText("");
		assertEquals(1011, display.commandCode);
	}

	@Test
	public void textBreaksAtMarkerAndWrapsLongLines() throws Exception {
		display.setTextFont("Dialog", Font.PLAIN, 10);
		display.setTextArea(10, 0, 180, 100);
		int fh = display.getFontMetrics(display.textFont).getHeight();
		// The Java literal holds a backslash and 'n', the line-break marker. Rows are grouped by
		// font height, so "##." means two text lines and then an empty one.
		display.drawNoWaitText("HI\\nHI");
		assertEquals("##.", inkRows(1, 1+3*fh, fh));
		int oneLine = inkRight();
		display.drawNoWaitText("HI");
		// The same right edge as for one line shows the marker draws no ink of its own.
		assertEquals(oneLine, inkRight());
		display.drawNoWaitText("HI\\n\\nHI");
		assertEquals("#.#", inkRows(1, 1+3*fh, fh));
		display.drawNoWaitText("HIHIHIHIHIHIHIHIHIHIHIHIHIHIHIHIHIHIHIHI");
		// Forty characters overflow the 180-pixel width and wrap onto a second line.
		assertEquals("##.", inkRows(1, 1+3*fh, fh));
	}

	int inkRight() {
		int right = -1;
		for(int x=0;x<200;x++)
			for(int y=0;y<150;y++)
				if(shown(x, y)!=0)
					right = x;
		return right;
	}

	@Test
	public void noWaitTextAndClearText() throws Exception {
		display.drawNoWaitText("HI");
		assertEquals(0, display.commandCode);
		assertEquals("#", inkRows(0, 150, 150));
		display.clearText();
		assertEquals(0, display.commandCode);
		assertEquals("", display.text);
		assertEquals(".", inkRows(0, 150, 150));
	}

	@Test
	public void buttonsAreChosenByMouseOrKeys() throws Exception {
		display.setSelectArea(10, 100, 180, 40);
		Vector<String> labels = new Vector<String>(Arrays.asList("a", "b", "c", "d", "e", "f", "g"));
		display.setButtonParam(labels);
		// Seven labels still give a button array of length 10.
		assertEquals(10, display.button.length);
		Rectangle b1 = display.button[1], b2 = display.button[2];

		// A press on button 1 and a release on button 2 choose nothing, and the wait goes on.
		mouse(MouseEvent.MOUSE_PRESSED, b1.x+1, b1.y+1);
		mouse(MouseEvent.MOUSE_RELEASED, b2.x+1, b2.y+1);
		assertEquals(-1, display.buttonvalue);
		assertEquals(2014, display.commandCode);
		click(b2.x+1, b2.y+1);
		assertEquals(2, display.buttonvalue);
		assertEquals(0, display.commandCode);

		display.setButtonParam(labels);
		// The first Enter only highlights button 0 and does not choose it.
		key(KeyEvent.VK_ENTER, '\n');
		assertEquals(0, display.overd);
		assertEquals(2014, display.commandCode);
		key(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
		key(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
		key(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
		assertEquals(1, display.overd);
		// After Left, Right, Right the highlight is on button 1, and Enter now chooses it.
		key(KeyEvent.VK_ENTER, '\n');
		assertEquals(1, display.buttonvalue);
		assertEquals(0, display.commandCode);
	}

	@Test
	public void labelsAreDrawnInsideTheirButtons() throws Exception {
		display.setSelectArea(10, 100, 180, 40);
		display.setSelectColor(0x555555, 0x666666, 0x777777, 0xFF0000);
		display.setButtonParam(new Vector<String>(Arrays.asList("HH", "HH", "HH", "HH", "HH", "HH", "HH")));
		boolean red = false;
		for(int x=0;x<200;x++)
			for(int y=0;y<150;y++){
				// Every pixel in the label colour must fall inside some button, so labels stay
				// within their rectangles.
				if(shown(x, y)!=0xFF0000)
					continue;
				red = true;
				assertTrue(x+","+y, display.checkButtonClick(x, y)!=-1);
			}
		assertTrue(red);
	}

	@Test
	public void pointerOverButtonHighlightsIt() throws Exception {
		display.setSelectArea(10, 100, 180, 40);
		display.setButtonParam(new Vector<String>(Arrays.asList("a", "b", "c")));
		Rectangle b1 = display.button[1];
		mouse(MouseEvent.MOUSE_MOVED, b1.x+2, b1.y+2);
		assertEquals(1, display.overd);
		mouse(MouseEvent.MOUSE_MOVED, 5, 5);
		assertEquals(-1, display.overd);
	}

	@Test
	public void cellClickGivesTopmostVisibleCell() throws Exception {
		display.setCellImage(0, png(100, 100, 0x0000FF));
		display.setCellImage(1, png(40, 40, 0xFF0000));
		display.setCellPosition(1, 50, 50);
		display.setCellView("11");
		// cellClick waits with commandCode 2021. The click at (60,60) lies where cell 1 overlaps
		// cell 0, and the higher cell, 1, wins.
		display.cellClick();
		assertEquals(2021, display.commandCode);
		click(60, 60);
		assertEquals(1, display.cellvalue);
		assertEquals(0, display.commandCode);
	}

	@Test
	public void cellClickRules() throws Exception {
		display.setCellImage(0, png(100, 100, 0x0000FF));
		display.setCellImage(1, png(40, 40, 0xFF0000, 0x00FF00));
		display.setCellPosition(1, 50, 50);
		// Cell 1's right half, x 70..89, is green and now transparent.
		display.setTransColor(1, 0x00FF00, 0);
		display.setCellView("11");

		display.cellClick();
		mouse(MouseEvent.MOUSE_PRESSED, 55, 55);
		// Press and release at different points choose no cell.
		mouse(MouseEvent.MOUSE_RELEASED, 10, 10);
		assertEquals(-1, display.cellvalue);
		assertEquals(2021, display.commandCode);
		// (85,60) is on cell 1's transparent half, so the click goes through to cell 0.
		click(85, 60);
		assertEquals(0, display.cellvalue);
		assertEquals(0, display.commandCode);

		display.setCellView(0);
		// With every cell hidden, cellClick returns at once with -1 and no wait.
		display.cellClick();
		assertEquals(-1, display.cellvalue);
		assertEquals(0, display.commandCode);
	}
}
