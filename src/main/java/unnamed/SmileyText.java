/*
 * Turns a chat string into a sequence of text and smiley parts, then breaks those parts into lines
 * that fit a pixel width. parse finds each code with splitSmileys, orders the matches with
 * sortParts and puts the text between them. wrap then consumes an instance's parts into one
 * instance per line, which callers read with isSmiley, getText and getSmileyImage. All instances
 * share the static code list, the image cache and the size of the "smile" image, and a zero height
 * turns splitting off.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class SmileyText{
	/**
	 * Used in two ways. As the instance type, TYPE_TEXT means plain text and TYPE_PARTED_TEXT
	 * means a part list. As a part's type, TYPE_PARTED_TEXT marks a smiley and TYPE_TEXT a text
	 * run.
	 */
	public static final int TYPE_TEXT=1;
	public static final int TYPE_PARTED_TEXT=2;

	/**
	 * Each value is the code's position in the list that loadSmileyCodes(true) builds, so a
	 * match's list index is its constant.
	 */
	public static final int SMILEY_SMILE=0;	//  :)
	public static final int SMILEY_WINK=1; //   ;)
	public static final int SMILEY_LAUGH=2;    //:D
	public static final int SMILEY_SAD=3;    //:(
	public static final int SMILEY_TONGUE=4;    //:P
	public static final int SMILEY_ANGRY=5;    //:@
	public static final int SMILEY_CONFUSED=6;    //:s
	public static final int SMILEY_CRYING=7;    //:'(
	public static final int SMILEY_EVIL=8;    //>:)
	public static final int SMILEY_SURPRISED=9;    //:o
	public static final int SMILEY_SPEECHLESS=10;    //:|
	public static final int SMILEY_FORMAL_SMILE=11;	//  :-)
	public static final int SMILEY_FORMAL_WINK=12; //   ;-)
	public static final int SMILEY_FORMAL_LAUGH=13;    //:d
	public static final int SMILEY_FORMAL_CRY=14;    //:-(
	public static final int SMILEY_FORMAL_TONGUE_A=15;    //:-P
	public static final int SMILEY_FORMAL_TONGUE_B=16;    //:p
	public static final int SMILEY_FORMAL_LICK=17;    //:-p
	public static final int SMILEY_FORMAL_ANGRY_A=18;    //:-@
	public static final int SMILEY_FORMAL_ANGRY_B=19;    //>(
	public static final int SMILEY_FORMAL_CONFUSED_A=20;    //:-s
	public static final int SMILEY_FORMAL_CONFUSED_B=21;    //:S
	public static final int SMILEY_FORMAL_CONFUSED_C=22;    //:-S
	public static final int SMILEY_FORMAL_CRY_A=23;    //;(
	public static final int SMILEY_FORMAL_CRY_B=24;    //;-(
	public static final int SMILEY_FORMAL_EVIL_A=25;    //>:D
	public static final int SMILEY_FORMAL_SURPRISED_A=26;    //:-o
	public static final int SMILEY_FORMAL_SURPRISED_B=27;    //:O
	public static final int SMILEY_FORMAL_SURPRISED_C=28;    //:-O
	public static final int SMILEY_FORMAL_SPEECHLESS=29;    //:-|
	public static final int SMILEY_FORMAL_EVIL_B=30;    //>)
	public static final int SMILEY_FORMAL_EVIL_C=31;    //>D

    /**
     * The full code list, stored by loadSmileyCodes(true) and loaded on the first split.
     */
    private static Vector smileyCodes;
    private static Hashtable imageCache;
    /**
     * Set once the "smile" image has been tried, so a missing image is not looked up again for
     * sizing.
     */
    private static boolean widthLoaded=false;
    private static boolean heightLoaded=false;
    private static int cacheCapacity=10;
    private static int smileyHeight=0;
    private static int smileyWidth=0;

    public int type=-1;
    public Vector parts;
	public String text;
	
    private SmileyText(Vector parts){
    	this.type=TYPE_PARTED_TEXT;
    	this.parts=parts;
   	}

    public SmileyText(String text){
    	this.type=TYPE_TEXT;
    	this.text=text;
    }
    
    /**
     * Scans the text once per code in list order, so the parts come out grouped by code and not by
     * position. Each part gets the part type, the matched text, the code index and the start
     * position. A match inside a longer code, such as ":)" inside ">:)", is skipped, and the ">:)"
     * pass records it instead.
     */
    private static Vector splitSmileys(String text){
    	Vector tokens=new Vector();
    	if(smileyCodes==null)smileyCodes=SmileyText.loadSmileyCodes(true);
    	String smileyCode="";

    	int colonPosition=-1;
    	int previousMatch=0;
    	for(int s=0; s<smileyCodes.size(); s++){
    		smileyCode=(String)smileyCodes.elementAt(s);
    		int matchPosition=0;
    		while((matchPosition=text.indexOf(smileyCode, matchPosition))!=-1){	
    			// Ignore matches that are part of a larger smiley code
    			if(!isSmileyAt(text, smileyCode, matchPosition)){
    				String token=text.substring(matchPosition, matchPosition+smileyCode.length());
    				tokens.addElement(new ScoredSlot(SmileyText.TYPE_PARTED_TEXT,token, s, matchPosition));
    			}
    			// Resumes after the match even when it was skipped, so ":):)" yields matches at 0
    			// and 2.
    			matchPosition=matchPosition+smileyCode.length();
    		} 
    	}
    	smileyCode=null;
    	return tokens;
    }
    
    /**
     * Tries one character on each side, and if isSmileyCode accepts either extension the match
     * belongs to a longer code. For ">:)", the code ":)" at index 1 extends to ">:)", so this
     * returns true.
     */
    private static boolean isSmileyAt(String string, String match, int index){
    	boolean checkPrevious=false;
    	if(index>0){
    		String previousChar=string.substring((index-1),index);
    		String checkStr=previousChar+match;
       		if(isSmileyCode(checkStr))checkPrevious=true;;
    	}
    	int nextIndex=index+match.length();
    	boolean checkNext=false;
    	if(!checkPrevious && (nextIndex<string.length())){
    		String nextChar=string.substring(nextIndex, nextIndex+1);
    		String checkStr=match+nextChar;
    		if(isSmileyCode(checkStr))
       			checkNext=true;
    	}
    	if(checkPrevious || checkNext)
    		return true;
    	return false; 
    }
    
    private static boolean isSmileyCode(String string){
    	if(string==null)return false;
    	// Rejects strings with leading or trailing spaces. The next check is a substring search of
    	// the space-separated list, so " :)" would otherwise pass.
    	if(string.trim().length()!=string.length())return false;
    	if((":) ;) :D :( :P :@ :s :'( >:) :o :| " +
    		":-) ;-) :d :-( :-P :p :-p :-@ >( :-s :S :-S ;( ;-( >:D :-o :O :-O :-| >) >D").indexOf(string)!=(-1)){
    			return true;
    	}
    	return false;
    }
    
    /**
     * @param includeFormal whether the alternative smiley codes are included
     * @return A Vector with the smiley codes
     */
    public static Vector loadSmileyCodes(boolean includeFormal){
    	Vector tokens=new Vector();
    	int previousMatch=0;
    	int matchPosition=-1;
    	
    	// Split on single spaces, the short set gives 11 codes and the full set 32, in SMILEY_
    	// constant order.
    	String mainSet=":) ;) :D :( :P :@ :s :'( >:) :o :|";
    	if(includeFormal){
    		mainSet=":) ;) :D :( :P :@ :s :'( >:) :o :| :-) ;-) :d :-( :-P :p :-p :-@ >( :-s :S :-S ;( ;-( >:D :-o :O :-O :-| >) >D";
    	}
    	
    	while((matchPosition=mainSet.indexOf(" ", previousMatch))!=-1){	
    			tokens.addElement(mainSet.substring(previousMatch, matchPosition));
    			previousMatch=(matchPosition+1);
    	} 
    	// Adds the last token to the list
    	String lastToken=mainSet.substring(previousMatch);
    	if(lastToken!=null &&  !lastToken.trim().equals(""))
    		tokens.addElement(lastToken);
    	
    	//save it for later use.
    	if(includeFormal)smileyCodes=tokens;
    	return tokens;
    }
    
    /**
     * 
     * @param smileyText The string which may contain smiley codes
     * @return a SmileyText holding the plain text when smiley images are not available,
     * no smiley is found or splitting fails. Otherwise, a SmileyText holding the list of
     * text and smiley parts.
     */
    public static SmileyText parse(String smileyText){
    	// Without a "smile" image there is nothing to draw, so the text stays whole.
    	if(SmileyText.getSmileyHeight()==0){
    		return new SmileyText(smileyText);
    	}else{
    		Vector parsed=new Vector();
        	Vector errors=splitSmileys(smileyText);
            int length=errors.size();
            try {
				if((errors==null) ||(length<=0))return new SmileyText(smileyText);
				// The slicing below needs the matches in ascending start order, because each text
				// run spans from one match's end to the next match's start.
				Vector errors2=sortParts(errors);
				int previousMatchEnd=0;
				String wholeString="";
				// For "hi :) ok", the one match at 3 gives the parts "hi ", ":)" and " ok".
				// addText drops empty runs, so adjacent smileys get no text part between them.
				for(int l=0; l<length; l++){
					ScoredSlot scored=(ScoredSlot)errors2.elementAt(l);
					int currentMatchEnd=(scored.priority+scored.name.length());
				
					if(l==0){
						// the text that comes before the first smiley
						int end=scored.priority;
						addText(parsed, smileyText.substring(0, end));
					}
				
					parsed.addElement(scored);
					
					String textPart="";
					if(l!=length-1){
						int nextId=scored.priority+scored.name.length();
						int nnextId= ((ScoredSlot)errors2.elementAt(l+1)).priority;
						
						textPart=smileyText.substring((nextId), nnextId);
						
					}else{
						textPart=smileyText.substring(scored.priority+scored.name.length());
					}

					addText(parsed, textPart);
				}
    		} catch (Exception e) {
	    		return new SmileyText(smileyText);

			}finally{
				errors=null;
			}
            return new SmileyText(parsed);
    	}	
    }

    /**
     * Consumes parts, removing each one once it is placed, so a second call returns an empty array
     * and null parts return null. Lines start at x = 2, and each output line is a new part-list
     * instance.
     */
    public SmileyText[] wrap(Font aFont, int width){
    	Vector newParsed=new Vector();
    	if(parts==null)return null;
    	Vector splitLine=new Vector();
    	int pixels=2;
    	while((!parts.isEmpty())){
			ScoredSlot scored=(ScoredSlot)parts.elementAt(0);
			if(scored.id==TYPE_PARTED_TEXT){
				// A smiley that would reach width starts a new line. With width 100 and 16-pixel
				// smileys, the sixth on a line ends at 98 and fits; the seventh would reach 114,
				// so it moves down and pixels becomes 18.
				if((pixels+getSmileyWidth())>=width){
					newParsed.addElement(new SmileyText(splitLine));
					splitLine=new Vector();
					splitLine.addElement(scored);
					pixels=2+getSmileyWidth();
				}else{
					// rank keeps the smiley's x offset within the line.
					scored.rank=pixels;
					splitLine.addElement(scored);
					pixels=pixels+getSmileyWidth();
				}
			}else{
				String line=scored.name;
				// Text that fits is kept whole. Otherwise TextUtils.wrapText splits it: every
				// piece but the last closes a line, and the last stays open so later parts can
				// follow it.
				if((pixels+aFont.stringWidth(line))<width){
					splitLine.addElement(scored);
					pixels=pixels+aFont.stringWidth(line);
				}else{
					String[] lines;
					lines=TextUtils.wrapText(line, aFont, width-pixels, width, true);
					if(lines.length>0){
						for(int l=0; l<lines.length; l++){
							if(l!=(lines.length-1)){
								splitLine.addElement(
										new ScoredSlot(TYPE_TEXT,lines[l], -1, -1));
								newParsed.addElement(new SmileyText(splitLine));
								splitLine=new Vector();
								pixels=2;
							}else{
								splitLine.addElement(
										new ScoredSlot(TYPE_TEXT,lines[l], -1, -1));
								pixels=pixels+aFont.stringWidth(lines[l]);
							}
						}
					}
				}
			}//end else
			// the consumed part is removed so the next one is at 0
			parts.removeElementAt(0);
		}//end while
    	if((splitLine!=null) && (splitLine.size()>0)){
    		newParsed.addElement(new SmileyText(splitLine));
    	}
		SmileyText[] parsed=new SmileyText[newParsed.size()];
		newParsed.copyInto(parsed);
    	return parsed;
    }

	private static void addText(Vector parsed, String textPart) {
		if(!textPart.equals("")){
			ScoredSlot scored=new ScoredSlot(TYPE_TEXT,textPart, -1, -1);
			parsed.addElement(scored);
		}
	}
    
    /**
     * Every smiley is sized by the "smile" image, measured only once. A missing image gives 0, and
     * a height of 0 also stops parse from splitting and makes hasSmileys return false.
     */
    public static int getSmileyWidth() {
    	if(widthLoaded==false){
    		Image img=loadImage("smile");
    		widthLoaded=true;
    		if(img!=null){
    			smileyWidth=img.getWidth();
    		}else{
    			smileyWidth=0;
    		}
    	}
    	return smileyWidth;
    }
    
    public static int getSmileyHeight() {
    	if(heightLoaded==false){
    		Image img=loadImage("smile");
    		heightLoaded=true;
    		if(img!=null){
    			smileyHeight=img.getHeight();
    		}else{
    			smileyHeight=0;
    		}
    	}
    	return smileyHeight;
    }
    
    /**
     * A miss goes through MediaPlayerHelper and the result is cached. Images that fail to load are
     * not cached, so each later call tries again. When the cache is full, the key the Hashtable
     * enumeration yields first is dropped, and that order is not defined.
     */
    public static Image loadImage(String name) {
    	if(imageCache==null){
    		imageCache=new Hashtable(cacheCapacity);
    	}
    	Image img=(Image)imageCache.get(name);
    	if(img==null){
    		img=new MediaPlayerHelper().loadImage(name);
    		if(img==null)return null;
    		if(imageCache.size()==cacheCapacity){
    			// removes one entry to make room
    			String key=(String)imageCache.keys().nextElement();
    			imageCache.remove(key);
    		}
    		imageCache.put(name, img);
    	}
    	return img;
    }
    
    /**
     * Orders the parts with ScoredSlot.isAtLeast (selection sort).
     * @param errors the parts to sort, sorted in place
     * @return the same Vector
     */
    private static Vector sortParts(Vector errors) {
        // Copies the parts into an array, selection-sorts it and refills the same Vector. The
        // order is whatever ScoredSlot.isAtLeast defines.
        ScoredSlot errorsArray[]=new ScoredSlot[errors.size()];
        errors.copyInto(errorsArray);
        int m=-1;
        ScoredSlot temp=null;
        for(int n=0; n<(errors.size()-1); n++){
            m=indexOfMin(errorsArray, n);
            temp=errorsArray[n];
            errorsArray[n]=errorsArray[m];
            errorsArray[m]=temp;
        }
        errors.removeAllElements();
        for(int l=0; l<errorsArray.length; l++){
        	errors.addElement(errorsArray[l]);
        }
        errorsArray=null;
        temp=null;
        return errors;
    }
    
    
    /**
     * The candidate moves to each later element it isAtLeast, and its final index is returned.
     */
    private static int indexOfMin(ScoredSlot[] array, int startIndex){
        int minIndex=startIndex;
        ScoredSlot min=array[startIndex];
        int l=array.length;
        for(int n=(startIndex+1); n<l; n++){
            if(min.isAtLeast(array[n])){
                min=array[n];
                minIndex=n;
            }
        }
        min=null;
        return minIndex;
    }

	public boolean isSmiley(int index) {
		ScoredSlot scored=(ScoredSlot)parts.elementAt(index);
		if(scored.id==SmileyText.TYPE_PARTED_TEXT)return true;
		return false;
	}
	
	/**
	 * @param index
	 * @return the image of the smiley part at index, or null if there is none
	 */
	public Image getSmileyImage(int index) {
		// The part's code index picks one of eleven image names, and several codes share one:
		// ":-(" gives "sad" while ";(" gives "crying". Values outside 0 to 31 return null.
		int smiley=-1;
		ScoredSlot scored=(ScoredSlot)parts.elementAt(index);
		smiley=scored.weight;
			
		String imgName=null;
		switch (smiley) {
		case SMILEY_SMILE:
		case SMILEY_FORMAL_SMILE:
			imgName="smile";
			break;

		case SMILEY_WINK:
		case SMILEY_FORMAL_WINK:
			imgName="wink";
			break;
		case SMILEY_LAUGH:
		case SMILEY_FORMAL_LAUGH:
			imgName="laugh";
			break;
		case SMILEY_SAD:
		case SMILEY_FORMAL_CRY:
			imgName="sad";
			break;
		case SMILEY_TONGUE:
		case SMILEY_FORMAL_TONGUE_A:
		case SMILEY_FORMAL_TONGUE_B:
		case SMILEY_FORMAL_LICK:
			imgName="tongue";
			break;
		case SMILEY_ANGRY:
		case SMILEY_FORMAL_ANGRY_A:
		case SMILEY_FORMAL_ANGRY_B:
			imgName="angry";
			break;
		case SMILEY_CONFUSED:
		case SMILEY_FORMAL_CONFUSED_A:
		case SMILEY_FORMAL_CONFUSED_B:
		case SMILEY_FORMAL_CONFUSED_C:
			imgName="confused";
			break;
		case SMILEY_CRYING:
		case SMILEY_FORMAL_CRY_A:
		case SMILEY_FORMAL_CRY_B:
			imgName="crying";
			break;
		case SMILEY_EVIL:
		case SMILEY_FORMAL_EVIL_A:
		case SMILEY_FORMAL_EVIL_B:
		case SMILEY_FORMAL_EVIL_C:
			imgName="evil";
			break;
		case SMILEY_SURPRISED:
		case SMILEY_FORMAL_SURPRISED_A:
		case SMILEY_FORMAL_SURPRISED_B:
		case SMILEY_FORMAL_SURPRISED_C:
			imgName="surprised";
			break;
		case SMILEY_SPEECHLESS:
		case SMILEY_FORMAL_SPEECHLESS:
			imgName="speechless";
			break;

		default:
			return null;
		}
		return loadImage(imgName);
	}

	/**
	 * @param smile
	 * @return a String[], where
	 * [0] is the display name of the smiley;
	 * [1] is the name of its image;
	 * or null for an unknown smiley
	 */
	public static String[] getSmileyInfo(int smile) {
		// Only the eleven primary codes, 0 to 10, have a description, and the alternative codes
		// return null.
		switch (smile) {
		case SMILEY_SMILE:
			return new String[]{
				"Sourire", "smile"
			};
		case SMILEY_WINK:
			return new String[]{
				"Clin d\u2019\u0153il", "wink"
			};
		case SMILEY_LAUGH:
			return new String[]{
				"Rire", "laugh"
			};
		case SMILEY_SAD:
			return new String[]{
				"Triste", "sad"
			};
		case SMILEY_TONGUE:
			return new String[]{
				"Tire la langue", "tongue"
			};
		case SMILEY_ANGRY:
			return new String[]{
				"En col\u00e8re", "angry"
			};
		case SMILEY_CONFUSED:
			return new String[]{
				"Confus(e)", "confused"
			};
		case SMILEY_CRYING:
			return new String[]{
				"En larmes", "crying"
			};
		case SMILEY_EVIL:
			return new String[]{
				"M\u00e9chant(e)", "evil"
			};
		case SMILEY_SURPRISED:
			return new String[]{
				"Surpris(e)", "surprised"
			};
		case SMILEY_SPEECHLESS:
			return new String[]{
				"Sans voix", "speechless"
			};

		default:
			break;
		}
		return null;
	}

	/**
	 * For a smiley part this is the code text as matched, such as ":)".
	 */
	public String getText(int index) {
		ScoredSlot scored=(ScoredSlot)parts.elementAt(index);
		return scored.name;
	}

	public static boolean hasSmileys() {
		if(getSmileyHeight()==0)return false;
		return true;
	}
}
