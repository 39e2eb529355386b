/*
 * Draws a scripted scene of stacked cell images, a text box and clickable choice buttons on an AWT
 * canvas, and waits for key or mouse input. disp_buf00 holds the composed scene that drawImageBuf
 * builds from the visible cells. disp_buf01 holds the frame that paint copies to the screen: that
 * scene plus text and buttons. The commandCode field is shared with the listeners: a method sets a
 * waiting state such as 1011, 2014 or 2021, and a listener sets it back to 0 once the input
 * arrives. paint shows a new scene either at once (2007) or through an animated transition (2008),
 * and busy blocks input and redraws while that runs.
 */
package callerex;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Vector;

public class callerexDisplay extends Canvas{

	/**
	 * Transition effect codes, looked up by name in getTransitionCode and dispatched in
	 * transition.
	 */
	public final static int EFE_NOEFFECT = 2000;
	public static final int EFE_ZOOMIN = 2001;
	public static final int EFE_MOSAIC = 2002;
	public static final int EFE_FADEIN = 2003;
	public static final int EFE_WIPE = 2004;
	public static final int EFE_HASH = 2005;
	public static final int EFE_BOOK_LEFT = 2006;
	public static final int EFE_BOOK_RIGHT = 2007;

	/**
	 * Position keywords for changePosition, set near Integer.MAX_VALUE so they cannot clash with a
	 * real pixel coordinate.
	 */
	public final static int POS_UPPER = Integer.MAX_VALUE;
	public final static int POS_LOWER = Integer.MAX_VALUE - 1;
	public final static int POS_MIDDLE = Integer.MAX_VALUE - 2;
	public final static int POS_LEFT = Integer.MAX_VALUE - 3;
	public final static int POS_RIGHT = Integer.MAX_VALUE - 4;
	public final static int POS_CENTER = Integer.MAX_VALUE - 5;

	static final long serialVersionUID = 1024*1024+1;
	BufferedImage disp_buf00 = null;
	BufferedImage disp_buf01 = null;
	Graphics gpx;
	Graphics gdb00;
	Graphics gdb01;
	int width,height;

	Font textFont;
	String fontName;
	int fontStyle;
	int fontSize;
	int fontCol1;
	int fontCol2;
	Color fontColor1;
	Color fontColor2;
	String text;
	Rectangle txtArea;
	HashMap<String,int[]> positionMap;

	callerexImage cellImages[];

	/**
	 * Character of the key that ended a 1011 wait; a mouse click stores a space instead.
	 */
	char presskey;
	int clickx, clicky;
	boolean mouseenter;
	int mouseX;
	int mouseY;

	Rectangle btnArea;
	int bc0, bc1, bc2, bc3;
	Rectangle button[];
	String[] buttonText;
	Font buttonFont;
	/**
	 * Index of the chosen button, or -1 until a choice ends the 2014 wait.
	 */
	int buttonvalue;
	int cellvalue;
	/**
	 * Index of the button highlighted by hover or arrow keys, or -1 for none.
	 */
	int overd;
	/**
	 * Button or cell index under the pointer at mouse press, or -1 if none; a release counts only
	 * when it lands on the same index.
	 */
	int pressed;

	HashMap<String,int[]> transitionMap;
	JongScripter js;
	int transCode;
	// current state: 0 idle, 1011 waiting on text, 2014 waiting on buttons, 2021 waiting on a cell click
	int commandCode;
	int transition_wtime;
	/**
	 * True while transition animates; input, update and drawImageBuf do nothing meanwhile.
	 */
	boolean busy;

	public callerexDisplay(){
		initCallerexDisplay(800,600);
	}

	public callerexDisplay(int w, int h){
		initCallerexDisplay(w, h);
	}

	/**
	 * Registers the input listeners, builds the buffers through setBounds and sets the defaults:
	 * 14-point plain Serif text in white with a grey outline, three cells, and a 700x40 choice
	 * strip at (50,400).
	 */
	public void initCallerexDisplay(int dispw, int disph){
		addKeyListener(new KeyListener(){
			public void keyReleased(KeyEvent ke) {
				// Keys are ignored while a transition runs.
				if(busy) return;
				if(commandCode==1011){
					presskey = ke.getKeyChar();
					commandCode = 0;
				}
				else if(commandCode==2014){
					if(ke.getKeyCode()==KeyEvent.VK_RIGHT){
						overd++;
						if(overd>=button.length)
							overd = 0;
						buttonvalue = -1;
						pressed = -1;
						drawButtons(gdb01);
						repaint();
					} else if(ke.getKeyCode()==KeyEvent.VK_LEFT){
						overd--;
						if(overd<0)
							overd = button.length-1;
						buttonvalue = -1;
						pressed = -1;
						drawButtons(gdb01);
						repaint();
					} else if(ke.getKeyCode()==KeyEvent.VK_ENTER){
						if(overd<0){
							overd = 0;
							drawButtons(gdb01);
							repaint();
						} else {
							buttonvalue = overd;
	                        commandCode = 0;
							pressed = -1;
							drawButtons(gdb01);
							repaint();
						}
					}
				}
			}
			
			public void keyTyped(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
			}
		});

		addMouseListener(new MouseListener(){
			public void mouseClicked(MouseEvent e){}

			public void mouseReleased(MouseEvent e){
				if(busy) return;
				mouseX = e.getX();
				mouseY = e.getY();

				// A button counts only when press and release fall on the same one; releasing
				// anywhere else discards the choice and the wait goes on.
				if(commandCode == 2014 ){
					buttonvalue = checkButtonClick(mouseX,mouseY);
					if(buttonvalue!=-1){
						if(buttonvalue==pressed)
							commandCode = 0;
						else
							buttonvalue = -1;
					}
					pressed = -1;
					drawButtons(gdb01);
					repaint ();
				}
				else if(commandCode==1011){
					presskey = ' ';
	                commandCode = 0;
				}
				else if(commandCode == 2021 ){
					cellvalue = checkCellClick(mouseX,mouseY);
					if(cellvalue!=-1){
						if(cellvalue==pressed)
							commandCode = 0;
						else
							cellvalue = -1;
					}
					pressed = -1;
					System.out.println("clickedCell="+cellvalue);
				}
			}
			public void mousePressed(MouseEvent e){
				if(busy) return;
				mouseX = e.getX();
				mouseY = e.getY();

				if(commandCode == 2014 ){
					pressed = checkButtonClick(mouseX,mouseY);
					// A press on a button drops the hover highlight, so only the pressed button
					// shows as sunken.
					if(pressed!=-1)
						overd = -1;
					drawButtons(gdb01);
					repaint ();
				}
				else if(commandCode == 2021 ){
					pressed = checkCellClick(mouseX,mouseY);
					if(pressed!=-1)
						overd = -1;
				}
			}

			public void mouseExited(MouseEvent e){
			}
			public void mouseEntered(MouseEvent e){
			}
		});
		addMouseMotionListener(new callerexDisplayMouseMotionListener(this));

		// Calls the two-argument overload below, which also creates both buffers; this must run
		// before anything draws into gdb00 or gdb01.
		setBounds(dispw,disph);

		setTextFont("Serif",Font.PLAIN,14);
		setFontColor(0x00FFFFFF,0x00AAAAAA);
		setCellNumber(3);

		text = "";
		setSelectArea (50,400,700,40);
		setSelectColor(0x00AAAAAA,0x00EEEEEE,0x00FFFFFF,0x00000000);

		gpx = getGraphics();
		mouseenter = true;

		width = getWidth();
		height = getHeight();
		initTransitionCode();
		initPositionCode();
		commandCode = 0;
		busy = false;

		mouseY = mouseX = -1;
	}

	private void initTransitionCode(){
		transitionMap = new HashMap<String,int[]>();
		transitionMap.put("_noeffect", getIntArray(EFE_NOEFFECT));
		transitionMap.put("_zoomin", getIntArray(EFE_ZOOMIN));
		transitionMap.put("_mosaic", getIntArray(EFE_MOSAIC));
		transitionMap.put("_fadein", getIntArray(EFE_FADEIN));
		transitionMap.put("_wipe", getIntArray(EFE_WIPE));
		transitionMap.put("_hash", getIntArray(EFE_HASH));
		transitionMap.put("_bookleft", getIntArray(EFE_BOOK_LEFT));
		transitionMap.put("_bookright", getIntArray(EFE_BOOK_RIGHT));
	}

	/**
	 * Names are matched after trimming and lowercasing, so " _FadeIn " gives EFE_FADEIN; an
	 * unknown name falls back to EFE_NOEFFECT.
	 */
	public int getTransitionCode(String tr){
		String tstr = tr.trim().toLowerCase();
		if(transitionMap.containsKey(tstr)){
			return transitionMap.get(tstr)[0];
		}
		return EFE_NOEFFECT;
	}

	private void initPositionCode(){
		positionMap = new HashMap<String,int[]>();
		positionMap.put("_upper", getIntArray(POS_UPPER));
		positionMap.put("_lower", getIntArray(POS_LOWER));
		positionMap.put("_middle", getIntArray(POS_MIDDLE));
		positionMap.put("_left", getIntArray(POS_LEFT));
		positionMap.put("_right", getIntArray(POS_RIGHT));
		positionMap.put("_center", getIntArray(POS_CENTER));
	}

	/**
	 * Same lookup for position keywords; an unknown name gives 0.
	 */
	public int getPositionCode(String tr){
		String tstr = tr.trim().toLowerCase();
		if(positionMap.containsKey(tstr)){
			return positionMap.get(tstr)[0];
		}
		return 0;
	}

	/**
	 * Replaces a position keyword with a coordinate that aligns the cell's current size to an edge
	 * or the centre of the display; any other value passes through unchanged. For an 800-wide
	 * display and a 200-wide image, POS_CENTER gives x = 300 and POS_RIGHT gives x = 600. The
	 * keyword cases need cellImages[cell] to be non-null.
	 */
	public Point changePosition(int cell, int x, int y){
		switch(x){
		case POS_RIGHT:
			{
				int w = cellImages[cell].getWidth();
				x = width - w;
			}
			break;
		case POS_LEFT:
			x = 0;
			break;
		case POS_CENTER:
			{
				int w = cellImages[cell].getWidth();
				x = (width - w) / 2;
			}
			break;
		}

		switch(y){
		case POS_LOWER:
			{
				int h = cellImages[cell].getHeight();
				y = height - h;
			}
			break;
		case POS_UPPER:
			y = 0;
			break;
		case POS_MIDDLE:
			{
				int h = cellImages[cell].getHeight();
				y = (height - h) / 2;
			}
			break;
		}

		return new Point(x, y);
	}

	/**
	 * Wraps a code in a one-element array, the value type of both lookup maps.
	 */
	private int[] getIntArray(int cd){
		int[] code = new int[1];
		code[0] = cd;
		return code;
	}

	/**
	 * Resizes the canvas to (0,0,w,h) and replaces both buffers, so the composed scene and the
	 * frame are lost and must be drawn again. The text area is reset to a 10-pixel side margin
	 * with 30 pixels above and below: 800x600 gives (10,30,780,540).
	 */
	public void setBounds(int w, int h){
		setVisible(false);
		setBounds(0, 0, w, h);
		disp_buf00 = new BufferedImage(w,h, BufferedImage.TYPE_INT_BGR);
		disp_buf01 = new BufferedImage(w,h, BufferedImage.TYPE_INT_BGR);
		gdb00 = disp_buf00.getGraphics();
		gdb01 = disp_buf01.getGraphics();
		width = w;
		height = h;
		setVisible(true);
		setTextArea(10,30,w-20,h-60);
	}


	public void setTextArea(int x, int y, int w, int h){
		txtArea = new Rectangle(x,y,w,h);
	}

	public void setFontColor(int fc1, int fc2){
		fontColor1 = new Color(fc1);
		fontColor2 = new Color(fc2);
		fontCol1 = fc1;
		fontCol2 = fc2;
	}

	public void setTextFont(String fn, int fst, int fsz){
		textFont = new Font(fn,fst,fsz);
		fontName = fn;
		fontStyle = fst;
		fontSize = fsz ;
	}

	/**
	 * Style names are matched without regard to case; anything other than plain, bold or italic
	 * becomes plain.
	 */
	public void setTextFont(String fn, String fst, int fsz){
		int style;
		if(fst.toLowerCase().equals("plain"))
			style = Font.PLAIN;
		else if(fst.toLowerCase().equals("bold"))
			style = Font.BOLD;
		else if(fst.toLowerCase().equals("italic"))
			style = Font.ITALIC;
		else
			style = Font.PLAIN;
		setTextFont(fn,style,fsz);
	}

	public void setSelectArea(int x, int y, int w, int h){
		btnArea = new Rectangle(x, y, w, h);
	}

	/**
	 * Lays out an xnum by ynum grid of buttons inside btnArea, row by row, with gaps of xspan and
	 * yspan pixels. With the default 700x40 area and three columns, each button is (700-2*20)/3 =
	 * 220 wide and 40 high, at x = 50, 290 and 530. If the gaps would leave a negative size, they
	 * are dropped and the area is split evenly. Button labels are cleared.
	 */
	public void setButtonArea(int xnum, int ynum, int xspan, int yspan){
		int bnum = xnum*ynum;
		int bwid = (btnArea.width - xspan*(xnum-1))/xnum;
		int bhei = (btnArea.height - yspan*(ynum-1))/ynum;
		if(bwid<0){
			bwid = btnArea.width/xnum;
			xspan = 0;
		}
		if(bhei<0){
			bhei = btnArea.height/ynum;
			yspan = 0;
		}
		button = new Rectangle[bnum];
		buttonText = new String[bnum];
		buttonFont = new Font("Serif",Font.BOLD,8);

		int bn = 0;
		for(int by=0,bpy=btnArea.y;by<ynum;by++,bpy+=(bhei+yspan)){
			for(int bx=0,bpx=btnArea.x;bx<xnum;bx++,bpx+=(bwid+xspan)){
				button[bn] = new Rectangle(bpx,bpy,bwid,bhei);
				bn++;
			}
		}
	}

	public void setSelectColor(int c1, int c2, int c3, int c4){
		bc0 = c1;
		bc1 = c2;
		bc2 = c3;
		bc3 = c4;
	}

	/**
	 * Picks the grid from the count n: fewer than 5 labels go in one row; otherwise it uses 5, 4
	 * or 3 columns if that number divides n, else 5 columns with n/5+1 rows. 8 labels give 4x2. 7
	 * labels give 5x2, and the three spare buttons are drawn without a label. It then enters the
	 * 2014 wait with nothing highlighted or chosen and draws the buttons.
	 */
	public void setButtonParam(Vector<String> vct)
	{
		int n=vct.size();
		if(n <5){
			setButtonArea(vct.size(),1,20,20);
		}else if(n%5==0){
			setButtonArea(5,n/5,20,20);
		}else if(n%4==0){
			setButtonArea(4,n/4,20,20);
		}else if(n%3==0){
			setButtonArea(3,n/3,20,20);
		}else{
			setButtonArea(5,n/5+1,20,20);
		}

		for(n=0;n<vct.size()&&n<button.length;n++)
			buttonText[n] = vct.get(n);

		overd = pressed = buttonvalue = -1;
		commandCode = 2014;
		buttonsWrite();
	}

	/**
	 * Starts a 2021 wait for a click on a cell. When no cell is visible there is nothing to click,
	 * so it ends at once with cellvalue -1.
	 */
	public void cellClick(){
		int v=0;
		for (int n=0;n<cellImages.length;n++){
			if(cellImages[n]!=null && cellImages[n].view)
				v++;
		}
		if(v==0) {
			cellvalue = -1;
	        commandCode = 0;
	        return;
		}
		overd = pressed = cellvalue = -1;
		commandCode = 2021;
	}

	/**
	 * Rebuilds the frame from the scene, then the text, then the buttons, so the buttons sit above
	 * the text.
	 */
	public void buttonsWrite(){
		gdb01.drawImage(disp_buf00, 0, 0, this);
		textWrite();
		drawButtons(gdb01);
		repaint ();
	}

	/**
	 * A pressed or chosen button draws sunken (state 2), which takes priority over the hover
	 * highlight (state 1).
	 */
	public void drawButtons(Graphics gp){
		for(int n=0;n<button.length;n++){
			if(buttonvalue==n || pressed==n)
				drawButton(gp,n,2);
			else if(overd==n)
				drawButton(gp,n,1);
			else
				drawButton(gp,n,0);
		}
	}

	/**
	 * Draws one button as a filled bevel with two inner bevels, in bc0, bc1 or bc2. States 0 and 1
	 * are raised and state 2 is sunken; labels use bc3. The label is centred across the button,
	 * and its baseline is set at y + fh + (h - fh)/2, so with h = 40 and a font height of 11 it
	 * lands 25 pixels below the top. Any other state value draws nothing.
	 */
	public void drawButton(Graphics g, int bnum, int stt){
		Rectangle ra = button[bnum];
		String t = buttonText[bnum];
		int x = ra.x;
		int y = ra.y;
		int w = ra.width;
		int h = ra.height;
		int fc;
		boolean flag;

		switch(stt){
		case 0:
			fc = bc0; flag = true; break;
		case 1:
			fc = bc1; flag = true; break;
		case 2:
			fc = bc2; flag = false; break;
		default:
			return;
		}
		g.setColor(new Color(fc));
		g.fill3DRect(x, y, w, h, flag);
		g.draw3DRect(x+1, y+1, w-2, h-2, flag);
		g.draw3DRect(x+2, y+2, w-4, h-4, flag);
		g.setColor(new Color(bc3));

		if(t==null)
			return;
		g.setFont(buttonFont);
		FontMetrics fm = g.getFontMetrics(buttonFont);
		int fh = fm.getHeight();
		int fy = y + fh + (h-fh)/2;
		int fw = fm.stringWidth(t);
		int fx = x + (w-fw)/2;
		g.drawString(t,fx,fy);
	}

	/**
	 * Returns the first button whose rectangle holds the point, or -1.
	 */
	public int checkButtonClick(int zx, int zy){
		for(int n=0;n<button.length;n++){
			if(button[n]!=null && button[n].contains(zx,zy))
				return n;
		}
		return -1;
	}

	/**
	 * Scans from the highest index down because drawImageBuf paints higher cells on top, so the
	 * topmost cell whose checkImageClick accepts the point wins.
	 */
	public int checkCellClick(int zx, int zy){
		for(int n=cellImages.length-1;n>=0;n--){
			if(cellImages[n]!=null && cellImages[n].checkImageClick(zx,zy))
				return n;
		}
		return -1;
	}

	/**
	 * Composes the scene buffer: a black fill, then every visible cell scaled to its width and
	 * height, in index order. While busy it does nothing and leaves the scene as it was.
	 */
	public void drawImageBuf(){
		if(busy){
			System.out.println("can't make image buf.");
			System.out.println("drawImageBuf:cmd:"+commandCode+"/trcode:"+transCode);
			return;
		}
		gdb00.setColor(Color.black);
		gdb00.fillRect(0,0,disp_buf00.getWidth(),disp_buf00.getHeight());
		for(int n=0;n<cellImages.length;n++){
			if(cellImages[n]!=null && cellImages[n].view){
				callerexImage ji = cellImages[n];
				gdb00.drawImage(ji.image,ji.getX(),ji.getY(),ji.getWidth(),ji.getHeight(),this);
			}
		}
	}


	/**
	 * Calls paint directly without clearing the canvas first, and skips the repaint while a
	 * transition is animating.
	 */
	public void update(Graphics g){
		if(busy) return;
		paint(g);
	}

	/**
	 * Order matters: transition runs any pending animation and leaves the new scene in disp_buf01
	 * before that buffer is copied, and view handles a pending 2007 scene afterwards.
	 */
	public void paint(Graphics g){
		transition(g);
		g.drawImage(disp_buf01, 0, 0, this);
		view(g);
	}

	/**
	 * Shows the text and enters the 1011 wait for a key or click. A leading "+" appends the rest
	 * to the current text instead of replacing it, so "Hello" followed by "+ world" shows "Hello
	 * world".
	 */
	public void drawText(String txt){
		commandCode = 1011;
		if(txt.startsWith("+")){
			text = text+txt.substring(1);
		}
		else
			text = txt;

		gdb01.drawImage(disp_buf00, 0, 0, this);
		textWrite();
		repaint();
	}

	/**
	 * Works like drawText but finishes at once, without waiting for input.
	 */
	public void drawNoWaitText(String txt){
		commandCode = 1022;
		if(txt.startsWith("+")){
			text = text+txt.substring(1);
		}
		else
			text = txt;

		gdb01.drawImage(disp_buf00, 0, 0, this);
		textWrite();
		repaint();
		commandCode = 0;
	}

	/**
	 * Restores the frame to the bare scene, which also removes any buttons.
	 */
	public void clearText(){
		text = "";
		gdb01.drawImage(disp_buf00, 0, 0, this);
		repaint();
		commandCode = 0;
	}

	/**
	 * Wraps the text inside txtArea. Each line is drawn in fontColor1 over four diagonal copies in
	 * fontColor2, each shifted by one pixel, which gives an outline. A line breaks when the next
	 * character would pass the area width, or at a literal backslash followed by n. Line k,
	 * counting from 1, has its baseline at txtArea.y plus k times the font height.
	 */
	public void textWrite(){
		Graphics2D sg = (Graphics2D)gdb01;
		// The trailing space keeps S.charAt(e+1) in range: the last character is never a
		// backslash, so the check never reaches past the end.
		String S = text+" ";
		sg.setFont(textFont);
		FontMetrics slffm = sg.getFontMetrics(textFont);
		int fhei = slffm.getHeight();
		int b=0,e=0,z=1,yz=0;
		int sx=txtArea.x,sy=txtArea.y,sw=txtArea.width;

		sg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		while(e<S.length()){
			// Measuring b..e inclusive means that character e starts the next line when it would
			// not fit.
			if(slffm.stringWidth(S.substring(b,e+1))>sw ||
			   (S.charAt(e)=='\\' && S.charAt(e+1)=='n')){
				yz = z*fhei;
				sg.setColor(fontColor2);
				sg.drawString(S.substring(b,e),sx-1,sy+yz-1);
				sg.drawString(S.substring(b,e),sx+1,sy+yz+1);
				sg.drawString(S.substring(b,e),sx-1,sy+yz+1);
				sg.drawString(S.substring(b,e),sx+1,sy+yz-1);

				sg.setColor(fontColor1);
				sg.drawString(S.substring(b,e),sx,sy+yz);
				if(S.charAt(e)=='\\' && S.charAt(e+1)=='n'){
					// Skips both characters of the break marker so neither is drawn on the next
					// line. Stepping e back lets the loop check a marker right after this one.
					b=e=e+2;
					e--;
				}else{
					b=e;
				}
				z++;
			}
			e++;
		}
		// Draws what remains after the last break as the final line.
		yz = z*fhei;
		sg.setColor(fontColor2);
		sg.drawString(S.substring(b),sx-1,sy+yz-1);
		sg.drawString(S.substring(b),sx+1,sy+yz+1);
		sg.drawString(S.substring(b),sx-1,sy+yz+1);
		sg.drawString(S.substring(b),sx+1,sy+yz-1);

		sg.setColor(fontColor1);
		sg.drawString(S.substring(b),sx,sy+yz);
	}

	/**
	 * Creates the cell at (0,0) on first use, then loads the image into it and returns readImage's
	 * result. The index must be below the current cell count.
	 */
	public boolean setCellImage(int cell, String filename){
		commandCode = 2002;
		if(cellImages[cell]==null){
			cellImages[cell] = new callerexImage();
			cellImages[cell].setPoint(0, 0);
		}
		boolean ret = cellImages[cell].readImage(filename,this);
		commandCode = 0;
		return ret;
	}

	public void setTransColor(int cell, int tc){
		commandCode = 2005;
		if(cellImages[cell]!=null){
			cellImages[cell].setTransColor(tc);
		}
		commandCode = 0;
	}

	public void setTransColor(int cell, int col, int alpha){
		commandCode = 2005;
		if(cellImages[cell]!=null){
			// & binds tighter than |, so this keeps the low 24 colour bits and puts alpha in the
			// top byte: alpha 128 with 0xFF0000 gives 0x80FF0000.
			int tc = (alpha<<24)|col&(0xFFFFFF);
			cellImages[cell].setTransColor(tc);
		}
		commandCode = 0;
	}

	public void setTransColor(int cell, int x,int y, int alpha){
		commandCode = 2005;
		if(cellImages[cell]!=null){
			cellImages[cell].setTransColor(x,y,alpha);
		}
		commandCode = 0;
	}

	/**
	 * Keyword coordinates are worked out from the cell's width and height at the time of this
	 * call.
	 */
	public void setCellPosition(int cell, int x, int y){
		commandCode = 2003;
		if(cellImages[cell]!=null){
			cellImages[cell].setPoint(changePosition(cell, x, y));
		}
		commandCode = 0;
	}

	public void setCellSize(int cell, int w, int h){
		commandCode = 2004;
		if(cellImages[cell]!=null){
			cellImages[cell].setSize(w, h);
		}
		commandCode = 0;
	}

	/**
	 * Replaces the cell array and drops every existing cell; indexes then run from 0 to cn-1.
	 */
	public void setCellNumber(int cn){
		cellImages = new callerexImage[cn];
	}

	/**
	 * setCellView resets commandCode to 0, so viewDisplay() sets 2007 again afterwards, which
	 * paint needs in order to show the scene.
	 */
	public void viewDisplay(String flg){
		commandCode = 2007;
		setCellView(flg);
		viewDisplay();
	}

	/**
	 * Composes the new scene and asks for a repaint; view then shows it without an effect.
	 */
	public void viewDisplay(){
		commandCode = 2007;
		drawImageBuf();
		repaint();
	}

	/**
	 * As with viewDisplay, the inner call sets 2008 again after setCellView has cleared it.
	 */
	public void transitionDisplay(String flag, int tCode, JongScripter j){
		commandCode = 2008;
		setCellView(flag);
		transitionDisplay(tCode,j);
	}

	/**
	 * Stores the effect code and the scripter used for frame delays, composes the new scene and
	 * asks for a repaint; the animation then runs inside paint through transition.
	 */
	public void transitionDisplay(int tCode, JongScripter j){
		commandCode = 2008;
		transCode = tCode;
		js = j;
		drawImageBuf();
		repaint();
	}

	/**
	 * Character n sets cell n: '0' hides it, '1' shows it, and any other character leaves it as it
	 * is. So "1x0" shows cell 0, keeps cell 1 and hides cell 2. Cells that do not exist are
	 * skipped.
	 */
	public void setCellView(String flagStr){
		commandCode = 2006;
		for(int n=0;n<flagStr.length()&& n<cellImages.length;n++){
			char c = flagStr.charAt(n);
			if(cellImages[n]!=null){
				if(c=='0')
					cellImages[n].setView(false);
				else if(c=='1')
					cellImages[n].setView(true);
			}
		}
		commandCode = 0;
	}

	/**
	 * Bit n of flag sets cell n, lowest bit first, for up to 32 cells: 5 (binary 101) shows cells
	 * 0 and 2 and hides cell 1.
	 */
	public void setCellView(int flag){
		commandCode = 2006;
		int c, flagHex=flag;
		for(int n=0;n<32 && n<cellImages.length;n++){
			c = flagHex&0x01;
			if(cellImages[n]!=null){
				if(c==0x00)
					cellImages[n].setView(false);
				else if(c==0x01)
					cellImages[n].setView(true);
			}
			flagHex = flagHex >> 1;
		}
		commandCode = 0;
	}

	/**
	 * Only 0 and 1 change the cell; any other value leaves it as it is.
	 */
	public void setCellView(int cell,int val){
		commandCode = 2006;
		if(cell < cellImages.length && cellImages[cell]!=null){
			if(val==0)
				cellImages[cell].setView(false);
			else if(val==1)
				cellImages[cell].setView(true);
		}
		commandCode = 0;
	}

	/**
	 * Accepts "true" or "false" in any case, with surrounding spaces trimmed; any other string
	 * leaves the cell as it is.
	 */
	public void setCellView(int cell,String val){
		commandCode = 2006;
		if(cell < cellImages.length && cellImages[cell]!=null){
			if(val.trim().toLowerCase().equals("false"))
				cellImages[cell].setView(false);
			else if(val.trim().toLowerCase().equals("true"))
				cellImages[cell].setView(true);
		}
		commandCode = 0;
	}

	/**
	 * Shows the scene composed by viewDisplay, as transition ends, and clears the 2007 state.
	 */
	public void view(Graphics g){
		if(commandCode!=2007)
			return;
		gdb01.drawImage(disp_buf00, 0, 0, this);
		g.drawImage(disp_buf01, 0, 0, this);
		commandCode = 0;
	}

	/**
	 * Runs only when a 2008 state is pending. It copies the current frame (old) and the composed
	 * scene (new) into two offscreen images, then animates between them straight onto g with busy
	 * set, so input and redraws wait. The effects use 100 steps with 10 ms between frames.
	 * Afterwards the new scene becomes the frame, so text and buttons are no longer shown.
	 * EFE_NOEFFECT and unknown codes skip the animation, and paint shows the new frame at once.
	 */
	public void transition(Graphics g){
		if(commandCode!=2008)
			return;

		Image img1 = createImage(width,height);
		Graphics ig = img1.getGraphics();
		ig.drawImage(disp_buf01,0,0,this);
		Image img2 = createImage(width,height);
		ig = img2.getGraphics();
		ig.drawImage(disp_buf00,0,0,this);

		busy = true;
		int step = 100;
		transition_wtime = 10;
		switch(transCode){
		case EFE_ZOOMIN: EffectZoomin(g, img1, img2, step); break;
		case EFE_MOSAIC: EffectMosaic(g, img1, img2); break;
		case EFE_FADEIN: EffectFadein(g, img1, img2); break;
		case EFE_WIPE:	EffectWipe(g, img1, img2,3,step); break;
		case EFE_HASH: EffectHash(g, img1, img2); break;
		case EFE_BOOK_LEFT: EffectBook(g, img1, img2,1,step); break;
		case EFE_BOOK_RIGHT: EffectBook(g, img1, img2,0,step); break;
		case EFE_NOEFFECT:
		default:

		}
		gdb01.drawImage(img2, 0, 0, this);
		img1 = null;
		img2 = null;
		System.gc();
		transCode = -1;
		busy = false;
		commandCode = 0;
	}

	/**
	 * Frame delays go through the scripter passed to transitionDisplay; with none set, frames are
	 * drawn without a pause.
	 */
	public void waitMiliSec(int w){
		if(js!=null)
			js.waitMiliSec(w);

	}

	/**
	 * Dissolves in five passes. The buffer holds the old image on top and the new one below, and
	 * each frame copies every fifth column or row from the new half over the old. Passes i = 0 to
	 * 4 cover columns i and 4-i and rows i and 4-i, so after 20 frames every line is new.
	 */
	private void EffectFadein(Graphics g, Image img1, Image img2){
		int iw = width;
		int ih = height;
		Image fbuf = createImage(iw, ih*2);
		Graphics fg = fbuf.getGraphics();
		Image bbuf = createImage(iw, ih);
		Graphics bg = bbuf.getGraphics();
		fg.drawImage(img1, 0, 0, iw, ih, this);
		fg.drawImage(img2, 0, ih, iw, ih, this);

		int i,x,y,bkw = 5;
		for(i=0;i<bkw;i++){
			for(x=i;x<iw;x+=bkw){
				fg.copyArea(x, 0+ih, 1, ih, 0, -ih);
			}
			// Drawing the double-height buffer into the single-height one shows only its top half.
			bg.drawImage(fbuf, 0, 0, iw, ih*2, this);
			g.drawImage(bbuf, 0, 0, this);
			waitMiliSec(transition_wtime);

			for(y=bkw-1-i;y<ih;y+=bkw){
				fg.copyArea(0, y+ih, iw, 1, 0, -ih);
			}
			bg.drawImage(fbuf, 0, 0, iw, ih*2, this);
			g.drawImage(bbuf, 0, 0, this);
			waitMiliSec(transition_wtime);

			for(x=bkw-1-i;x<iw;x+=bkw){
				fg.copyArea(x, 0+ih, 1, ih, 0, -ih);
			}
			bg.drawImage(fbuf, 0, 0, iw, ih*2, this);
			g.drawImage(bbuf, 0, 0, this);
			waitMiliSec(transition_wtime);

			for(y=i;y<ih;y+=bkw){
				fg.copyArea(0, y+ih, iw, 1, 0, -ih);
			}
			bg.drawImage(fbuf, 0, 0, iw, ih*2, this);
			g.drawImage(bbuf, 0, 0, this);
			waitMiliSec(transition_wtime);
		}
		g.drawImage(img2,0, 0, this);
	}

	/**
	 * Sweeps the new image in diagonally. The width is split into groups of iw/20 columns, and
	 * frame x1 copies one more column in each of the earlier groups. On an 800-wide display (mw =
	 * 40), frame 3 copies columns 3, 42 and 81. The effect runs for mw + 20 frames.
	 */
	private void EffectHash(Graphics g, Image img1, Image img2){
		int iw = width;
		int ih = height;
		int w = 20;
		int mw = iw/w;
		int wmw = w+mw;
		int wbh = ih*2;
		Image wbuf = createImage(iw, wbh);
		Graphics wg = wbuf.getGraphics();
		Image bbuf = createImage(iw, ih);
		Graphics bg = bbuf.getGraphics();
		wg.drawImage(img1, 0, 0, iw, ih, this);
		wg.drawImage(img2, 0, ih, iw, ih, this);
		// Column 0 is copied here because the loop's column formula never produces it.
		wg.copyArea(0, ih, 1, ih, 0, -ih);
		for(int x1=0;x1<wmw;x1++){
			int x2,x3;
			for(x2=0,x3=x1;x2<x1;x2++,x3--){
				int x = (mw*(x1-x3))+x3;
				wg.copyArea(x, ih, 1, ih, 0, -ih);
			}
			bg.drawImage(wbuf, 0, 0, this);
			g.drawImage(bbuf, 0, 0, this);
			waitMiliSec(transition_wtime);
		}
		g.drawImage(img2,0, 0, this);
	}

	/**
	 * Shows the old image in ever coarser blocks by shrinking it by 2 up to 64 and stretching it
	 * back, then shows the new image from coarse to fine, six frames each.
	 */
	private void EffectMosaic(Graphics g, Image img1, Image img2){
		int iw = width;
		int ih = height;
		int f;
		for(f=2;f<=64;f*=2){
			int fw = iw/f;
			int fh = ih/f;
			Image wimg = createImage(fw, fh);
			Graphics wg = wimg.getGraphics();
			wg.drawImage(img1, 0, 0, fw, fh, this);
			g.drawImage(wimg, 0, 0, iw, ih, this);
			waitMiliSec(transition_wtime);
		}
		for(f=64;f>1;f/=2){
			int fw = iw/f;
			int fh = ih/f;
			Image wimg = createImage(fw, fh);
			Graphics wg = wimg.getGraphics();
			wg.drawImage(img2, 0, 0, fw, fh, this);
			g.drawImage(wimg, 0, 0, iw, ih, this);
			waitMiliSec(transition_wtime);
		}
		g.drawImage(img2,0, 0, this);
	}

	/**
	 * Mode 0 slides the old image out to the left with the new one following, and mode 1 slides
	 * the other way. Any other mode, such as the 3 used by transition, keeps the old image still
	 * while its left edge recedes, uncovering the new image from left to right. Each frame moves
	 * iw/STEP pixels, 8 for an 800-wide display.
	 */
	private void EffectWipe(Graphics g, Image img1, Image img2, int mode, int STEP){
		int iw = width;
		int ih = height;
		Image bbuf = createImage(iw, ih);
		Graphics bg = bbuf.getGraphics();

		int p = iw/STEP;
		if(mode==0){
			for(int i=0;i<iw;i+=p){
				bg.drawImage(img1, -i, 0, iw, ih, this);
				bg.drawImage(img2, iw-i, 0, iw, ih, this);
				g.drawImage(bbuf, 0, 0, this);
				waitMiliSec(transition_wtime);
			}
		}else if(mode==1){
			for(int i=iw;i>0;i-=p){
				bg.drawImage(img1, iw-i, 0, iw, ih, this);
				bg.drawImage(img2, -i, 0, iw, ih, this);
				g.drawImage(bbuf, 0, 0, this);
				waitMiliSec(transition_wtime);
			}
		}else{
			Image bbuf2 = createImage(iw, ih);
			Graphics bg2 = bbuf2.getGraphics();
			bg2.drawImage(img1, 0, 0, this);
			for(int i=0;i<iw;i+=p){
				bg.drawImage(img2, 0, 0, this);
				bg.drawImage(bbuf2, i, 0, this);
				g.drawImage(bbuf, 0, 0, this);
				// Shifting the old copy left by p while drawing it p further right keeps its
				// pixels in place on screen.
				bg2.copyArea(p, 0, iw-i, ih, -p, 0);
				waitMiliSec(transition_wtime);
			}
		}
		g.drawImage(img2,0, 0, this);
	}

		/**
		 * Grows the new image from the centre over the old one. i advances by i/10+1, so the steps
		 * get larger: 0 to 10 by 1, then 12, 14 and so on up to 20, then by 3.
		 */
		private void EffectZoomin(Graphics g, Image img1, Image img2, int STEP){
		int iw = width;
		int ih = height;
		for(int i=0;i<STEP;i+=i/10+1){
			int w = iw*i/STEP;
			int h = ih*i/STEP;
			int x = (iw-w)/2;
			int y = (ih-h)/2;
			g.drawImage(img2, x, y, w, h, this);
			waitMiliSec(transition_wtime);
		}
		g.drawImage(img2,0, 0, this);
	}


	/**
	 * Turns a page at the middle. Mode 0 (EFE_BOOK_RIGHT) first squeezes the old right half toward
	 * the centre over the new right half, then opens the new left half from the centre over the
	 * old left half; mode 1 mirrors this. Each loop moves iw/STEP pixels, so an 800-wide display
	 * gives 50 frames per loop.
	 */
	private void EffectBook(Graphics g, Image img1, Image img2, int mode, int STEP){
		int iw = width;
		int ih = height;
		int hw = iw/2;
		int dx = iw/STEP;
		Image bbuf = createImage(iw, ih);
		Graphics bg = bbuf.getGraphics();

		Image left1 = createImage(hw, ih);
		Graphics bk = left1.getGraphics();
		bk.drawImage(img1, 0, 0, this);

		Image right1 = createImage(hw, ih);
		bk = right1.getGraphics();
		bk.drawImage(img1, -hw, 0, this);

		Image left2 = createImage(hw, ih);
		bk = left2.getGraphics();
		bk.drawImage(img2, 0, 0, this);

		Image right2 = createImage(hw, ih);
		bk = right2.getGraphics();
		bk.drawImage(img2, -hw, 0, this);

		int x;
		if(mode==0){
			for(x=0;x<hw;x+=dx){
				bg.drawImage(left1, 0, 0, this);
				bg.drawImage(right2, hw, 0, this);
				bg.drawImage(right1, hw, 0, hw-x, ih, this);
				g.drawImage(bbuf, 0, 0, this);
				waitMiliSec(transition_wtime);
			}
			for(x=0;x<hw;x+=dx){
				bg.drawImage(left1, 0, 0, this);
				bg.drawImage(right2, hw, 0, this);
				bg.drawImage(left2, hw-x, 0, x, ih, this);
				g.drawImage(bbuf, 0, 0, this);
				waitMiliSec(transition_wtime);
			}
		}else{
			for(x=hw;x>0;x-=dx){
				bg.drawImage(left2, 0, 0, this);
				bg.drawImage(right1, hw, 0, this);
				bg.drawImage(left1, hw-x, 0, x, ih, this);
				g.drawImage(bbuf, 0, 0, this);
				waitMiliSec(transition_wtime);
			}
			for(x=hw;x>0;x-=dx){
				bg.drawImage(left2, 0, 0, this);
				bg.drawImage(right1, hw, 0, this);
				bg.drawImage(right2, hw, 0, hw-x, ih, this);
				g.drawImage(bbuf, 0, 0, this);
				waitMiliSec(transition_wtime);
			}
		}
		g.drawImage(img2,0, 0, this);
	}
}
