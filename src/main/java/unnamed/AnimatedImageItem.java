/*
 * Shows a row made of an image sequence with an optional caption to its right, as an item that
 * takes no focus and ignores keys. Frames come either as a ready array or cut from one strip
 * image, and the largest frame sets the row height and where the caption starts. start launches a
 * FrameRunner thread on this item. The package-level static helpers expose the frame index,
 * frames, delay and idle flag to other classes and request repaints, and paint draws whichever
 * frame frameIndex selects.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedImageItem extends FormItem{
	private int maxWidth=0;
	private int maxHeight=0;
	private int frameIndex=0;
	private boolean idle=true;
	private Image frames[];
	private int frameDelay;
	private boolean stopped=false;
	private boolean centerImage=false;
	private Font font;
	private String text;
	private int fontHeight;
	private int lineHeight;
	private boolean showDivider=false;
	private boolean animated=false;
	
	/**
	 * Records the widest and tallest frame so paint and getPreferredHeight can size the row, and a
	 * null array leaves both at zero. The low bit of x sets animated, which only decides whether
	 * paint may shift the item left.
	 */
	public AnimatedImageItem(int index, int y, int kind, int x,
		int halign, int valign, BaseScreen owner, Image frames[],
		int delay) {
		super(
			index, y, kind, x,
			halign, valign, owner);
		this.frames=frames;
	    this.frameDelay=delay;
	    if(this.frames!=null){
	    	for(int l=0; l<this.frames.length; l++){
	    		if(this.frames[l].getHeight()>maxHeight){
	    			maxHeight=this.frames[l].getHeight();
	    		}
	    		if(this.frames[l].getWidth()>maxWidth){
	    			maxWidth=this.frames[l].getWidth();
	    		}
	    	}
	    }
	    // Width left for content: the screen width less 6 and less kind, which paint uses as the
	    // horizontal start.
	    availableWidth=(parentScreen.getScreenWidth()-5-1-this.kind);
	    this.animated=(((this.x)&1)==1);
	}
	
	/**
	 * Cuts the frames out of a film strip image of imageCount frames,
	 * stacked vertically or placed side by side.
	 */
	public AnimatedImageItem(int index, int y, int kind, int x,
			int halign, int valign, BaseScreen owner, Image image,
			int imageCount, boolean vertical, int animDelay, String text,
			Font font) {
		// Delegates with a null array so both maximum sizes start at zero and are set from the
		// strip below.
		this(index, y, kind, x, halign, valign, owner, null, animDelay);
		
		if(font!=null){
			this.font=font;
		}else{
			this.font=MediaPlayerHelper.getFontForSize(MediaPlayerHelper.getFontSize());
		}
		this.fontHeight=MediaPlayerHelper.getFontSpan(this.font);
		if((image!=null) && (imageCount>0)){
			if(vertical){
				// Integer division drops leftover rows: a 120-pixel strip with imageCount 4 gives
				// 30-pixel frames, and a 122-pixel strip also gives 30, losing its last 2 rows.
				maxHeight=(image.getHeight()/imageCount);
				maxWidth=image.getWidth();
				frames=new Image[imageCount];
				for(int l=0; l<imageCount; l++){
					int mutableWidth = maxWidth;
					int mutableHeight = maxHeight;
		             Image imm=Image.createImage(mutableWidth, mutableHeight);
		             int imLen=l*maxHeight;

		             int yi=0;
		             int xi=0;
		             yi=(-1)*imLen;
		             xi=(-1)*xi;
		             // Each frame is a new mutable image, and drawing the strip at a negative
		             // offset puts the wanted slice at its origin. With 30-pixel frames, frame 2
		             // draws the strip at y = -60.
		             imm.getGraphics().drawImage(image, 
		            	 xi, yi,
		                 Graphics.TOP|Graphics.LEFT);
					frames[l]=imm;
					imm=null;
				}
			}else{
				maxHeight=image.getHeight();
				maxWidth=(image.getWidth()/imageCount);
				frames=new Image[imageCount];
				for(int l=0; l<imageCount; l++){
					int mutableWidth = maxWidth;
					int mutableHeight = maxHeight;
		             Image imm=Image.createImage(mutableWidth, mutableHeight);
		             int imLen=l*maxWidth;

		             int yi=0;
		             int xi=0;
		             // Same slicing along x: frame l draws the strip at x = -(l * maxWidth).
		             xi=(-1)*imLen;
		             yi=(-1)*yi;
		             imm.getGraphics().drawImage(image, 
		            	 xi, yi,
		                 Graphics.TOP|Graphics.LEFT);
					frames[l]=imm;
					imm=null;
				}			
			}
		}
		// The font height plus 4; paint subtracts the 4 again when it lines text up against the
		// image.
		lineHeight=this.font.getHeight()+4;
		// Runs last because the truncation width subtracts maxWidth, which is only final after
		// slicing.
		updateText(text);
	}
	
	public void start(){
		// Starts at most one runner while idle. Once stop has run, stopped stays true and start
		// does nothing.
		if(this.idle && !this.stopped){
			this.idle=false;
			new Thread(new FrameRunner(this)).start();
		}
	}
	
	public void stop(){
		this.stopped=true;
		this.idle=true;
	}

	public boolean handleKey(int keyCode, int direction) {
		return false;
	}
	
	public void paint(Graphics g){
		int transformation=0;
		if(animated){
			// When the item starts at mid-canvas it is shifted left by half the scrollbar space,
			// rounded up to even: a space of 7 becomes 8 and shifts by 4.
			if((owner!=null) && (kind==(owner.getCanvasWidth()/2))){
				int rowWidth = BaseScreen.getScrollbarSpace();
				if (rowWidth % 2 != 0) {
					rowWidth++;
				}
				transformation = rowWidth / 2;
			}
		}
		if(text!=null){
			g.setColor(0x000000);
			g.setFont(font);
			// Baseline sits fontHeight below the item top. Without centerImage it drops by half
			// the gap between the image and font heights, so maxHeight 30 and font height 14 add
			// 8.
			int textY=index+marginLeft+(fontHeight);
			if(!centerImage){
				int d=maxHeight-(lineHeight-4);
				textY+=(d/2);
			}
			g.drawString(
					text,
					kind+maxWidth+4-transformation,
					textY,
					Graphics.BASELINE|Graphics.LEFT);
		}
		Image current=(frames!=null)?frames[frameIndex]:null;
		int yi2=index+marginLeft;
		if(current!=null){
			//let's center the image then...
			if(centerImage){
				int d=(maxHeight-current.getHeight());
				yi2+=(d/2);
			}
			// The value in x serves as the drawImage anchor.
			g.drawImage(current,
					kind-transformation,
					yi2,
					x);
		}
		if(showDivider){
			// Bottom pixel row of the item, drawn across the whole screen width.
			int end=index+(this.getPreferredHeight())-1;
			g.setColor(0xcd3400);
			g.drawLine(0, end, parentScreen.getScreenWidth(), end);
		}
	}

	public boolean isFocusable() {
		return false;
	}

	public int getPreferredHeight() {
		return this.maxHeight+marginLeft+marginTop;
	}
	
	public void setText(String newText){
		updateText(newText);
		this.requestRepaint();
	}
	
	private void updateText(String newText){
		if(newText!=null){
			// A null argument keeps the previous caption. Text is cut to the width left after the
			// image, its 4-pixel gap and the margins, which matches where paint places it.
			this.text=TextUtils.truncateText(this.font, (availableWidth-this.marginRight-this.marginBottom-4-maxWidth), newText);			
		}
	}
	
	static boolean isIdle(AnimatedImageItem item){
		return item.idle;
	}
	
	static int nextFrame(AnimatedImageItem item){
		// Returns the index before incrementing, so wrapFrame must follow to keep it in range.
		// With 3 frames, index 2 is returned and becomes 3, which wrapFrame resets to 0.
		return item.frameIndex++;
	}
	
	static void wrapFrame(AnimatedImageItem item, int count){
		if(item.frameIndex>=count){
			item.frameIndex=0;
		}
	}
	
	static Image[] getFrames(AnimatedImageItem item){
		return item.frames;
	}
	
	static void refresh(AnimatedImageItem item){
		item.requestRepaint();
	}
	
	static int getFrameDelay(AnimatedImageItem item){
		return item.frameDelay;
	}
	
}
