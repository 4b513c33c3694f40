/*
 * Lays out and draws book text on a screen that may be rotated. loadFont reads a per-font table of
 * header bytes and advance widths for codes 32 to 255, then sets up either a system font or a
 * glyph image with per-glyph offsets. setData points the renderer at a byte buffer; each wrapLine
 * call copies one line into chars and records word positions and line width in lineInfo.
 * drawTextLine then draws that line, spreading the leftover width over the word gaps when
 * justifying, so wrapLine must run first for every line. The static fields hold screen size,
 * margins and rotation shared by every instance, and the drawing helpers use them to map layout
 * coordinates to the screen.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final public class TextRenderer
{
/**
 * Byte code at which wrapLine ends the current line. It is static, so setData on any instance
 * changes it for all of them.
 */
public static int stopCode;
public
byte data[];
public int    pos;
private int end;
public byte charWidths[] = new byte[256]; // [0] system font flag [1] size [2] style [3] orientation [4-6] color [7-9] back color [10] line spacing
Font font;
/**
 * Output buffer of the line built by wrapLine and read by drawTextLine and loadMarkerImage.
 */
char chars[] = new char[500];
/**
 * Slot 0 holds the number of word slots. Slots 1 to n hold each word's start x, and slot n+1 holds
 * the line width. From index 40 on, the second half holds each word's start index in chars.
 */
short lineInfo[] = new short[80];
public int fontIndex=-1;
public Image glyphImage;
/**
 * Maps byte codes to the chars given to the system font, both for drawing and for measuring
 * widths.
 */
public static char charMap[] = new char[256];
/**
 * Holds an (x, y) pair in the glyph image for each of the 224 codes 32 to 255, filled by loadFont.
 */
public short glyphOffsets[] = new short[448];
/**
 * When set, every character takes two input bytes, low byte first.
 */
public boolean wide;
/**
 * 0 copies without wrapping, 1 breaks at the character that overflows, 2 moves an overflowing word
 * to the next line, 3 also tries hyphenating, and 4 splits words keeping minWrap characters on
 * each side.
 */
public int wrapMode;
public int minWrap;
public boolean hyphenate;
public boolean justify;
public int textColor;
public int backColor;
int lineHeight;
public static int screenWidth,screenHeight;
public static int marginLeft,marginRight,marginTop,marginBottom,rightOffset,topOffset,leftOffset,rotation;
public static int contentWidth,contentHeight,drawWidth,drawHeight;
public static final int BORDER_SOLID=1,BORDER_DASHED=2,BORDER_DOTTED=4,BORDER_DIAGONAL=8;
/**
 * Line spacing from the font table plus the glyph row height or system font height; drawTextLine
 * returns it as the height of a line.
 */
int textHeight;
/**
 * Runs only once: after screenWidth is set, later calls return at once. The sh and mg* properties
 * override the canvas height and set the margins.
 */
public static void initScreen (Canvas canvas)
{
if (screenWidth!=0) return;
screenWidth =canvas.getWidth();
screenHeight=BookReaderMidlet.getIntProperty("sh",canvas.getHeight());
marginLeft   =BookReaderMidlet.getIntProperty("mgleft",0);
marginRight  =BookReaderMidlet.getIntProperty("mgright",0);
marginTop    =BookReaderMidlet.getIntProperty("mgtop",0);
marginBottom =BookReaderMidlet.getIntProperty("mgbottom",0);
contentWidth =screenWidth -marginLeft-marginRight;
contentHeight=screenHeight-marginTop -marginBottom;
}

/**
 * Maps the four margins onto the edges of the rotated drawing frame. Rotations 1 and 2 swap the
 * drawable width and height, since the text runs sideways.
 */
public static void applyRotation()
{
if (rotation==0) {rightOffset =marginRight ; topOffset=marginTop    ; leftOffset=marginLeft  ;} else
if (rotation==1) {topOffset   =marginRight ; rightOffset=marginBottom; leftOffset=marginTop   ;} else
if (rotation==2) {rightOffset =marginTop   ; topOffset=marginLeft   ; leftOffset=marginBottom;} else
if (rotation==3) {rightOffset =marginLeft  ; leftOffset=marginRight ; topOffset=marginBottom;}
if (rotation==0||rotation==3) {drawWidth=contentWidth;drawHeight=contentHeight;} else {drawWidth=contentHeight;drawHeight=contentWidth;}
}

/**
 * Shared result of transformPoint; read both entries before the next call.
 */
public final static int point[]=new int[2];

/**
 * The two values of withOffset give inverse mappings. For example, with rotation 1 and false, (x,
 * y) becomes (y, screenWidth-y-1) with the old x, and true maps that result back.
 */
public static void transformPoint (int x,int y,boolean withOffset)
{
if (!withOffset)
	{
	if (rotation==1) {int t=x;x=y;y=screenWidth -t-1;} else
	if (rotation==2) {int t=x;x=screenHeight-y-1;y=t;} else
	if (rotation==3) {x=screenWidth -x-1;y=screenHeight-y-1;}
	}
else
	{
	if (rotation==1) {int t=x;x=screenWidth -y-1;y=t;} else
	if (rotation==2) {int t=y;y=screenHeight-x-1;x=t;} else
	if (rotation==3) {x=screenWidth -x-1;y=screenHeight-y-1;}
	}
point[0]=x;
point[1]=y;
}

/**
 * Adds the frame offsets, then turns the rectangle into screen space for rotations 1 and 2 by
 * moving its corner and swapping w and h.
 */
public static void drawShape (Graphics g,int x,int y,int w,int h,int border)
{
x+=leftOffset;y+=topOffset;
// rotate the rectangle to screen coordinates
if (rotation==1||rotation==2)
	{
	int t=x;
	if (rotation==1) {x=screenWidth-y-h;y=t;} else {x=y;y=screenHeight-t-w;}
	t=w;w=h;h=t;
	}

// A border value matching none of the four constants draws nothing.
if (border==BORDER_SOLID) { g.fillRect(x,y,w,h); return; }
if (border==BORDER_DASHED)
	{
	// Draws the four edges without their corner pixels.
	g.drawLine(x+1,y  ,x+w-2,y    );g.drawLine(x+1,y+h-1,x+w-2,y+h-1);
	g.drawLine(x  ,y+1,x    ,y+h-2);g.drawLine(x+w-1,y+1,x+w-1,y+h-2);
	return;
	}
if (border==BORDER_DOTTED) { g.drawRect(x,y,w-1,h-1); return; }
// With w or h equal to 1 this draws a plain vertical or horizontal line, which drawTextBox uses
// for its shadow.
if (border==BORDER_DIAGONAL) { g.drawLine(x,y,x+w-1,y+h-1); return; }
}

/**
 * Divides by length, so the caller passes a nonzero length.
 */
public static void drawProgressBar (Graphics g,int x,int y,int w,int h,int pos,int length)
{
drawShape(g,x,y,w,h,BORDER_DASHED);
// For example, w=102, pos=50 and length=100 give 50, and the fill inside the frame is 49 wide. At
// pos==length the extra 1 makes the fill w-2 wide, covering the whole inside.
int barWidth=((w-2)*pos)/length;
if (barWidth<=0) return;
if (pos==length) barWidth++;
if (barWidth<=1) return;
drawShape(g,x+1,y+2,barWidth-1,h-3,BORDER_SOLID);
}

/**
 * The image is a vertical strip of square frames as tall as the image is wide; yoffset picks the
 * frame. The clip set for rotations 0 and 3 is left in place afterwards.
 */
public static void drawImageStrip (Graphics g,Image image,int yoffset,int x,int y)
{
x+=leftOffset;y+=topOffset;
int size=image.getWidth();
if (rotation==0||rotation==3)
	{
	g.setClip(x,y,size,size);
	g.drawImage(image,x,y-yoffset*size,Graphics.LEFT|Graphics.TOP);
	return;
	}
if (rotation==1)
	{
	// Rotated cases cut out the frame with drawRegion instead of clipping.
	g.drawRegion(image,0,size*yoffset,size,size,Sprite.TRANS_ROT90 ,screenWidth-y-size,x,Graphics.LEFT|Graphics.TOP);
	return;
	}
if (rotation==2)
	{
	g.drawRegion(image,0,size*yoffset,size,size,Sprite.TRANS_ROT270,y,screenHeight-x-size,Graphics.LEFT|Graphics.TOP);
	}
}

/**
 * stopCode goes into the shared static field. For wide text, hyphenation mode 3 drops to plain
 * word wrap.
 */
public final void setData (byte chars[],int pos,int end,int stopCode)
{
this.stopCode=stopCode;
data=chars;
if (end>data.length) end=data.length;
this.pos=pos;
this.end=end;
if (wide&&wrapMode==3) wrapMode=2;  /* no hyphenation for wide characters */
}

/**
 * Returns the number of chars written to chars for one line, or -1 once pos reaches end. It
 * advances pos so the next call goes on from the break.
 */
public final int wrapLine (int width)
{
if (this.pos>=end) return -1;
int end             = this.end;
boolean wide        = this.wide;
boolean justify     = this.justify;
// Only an image-less one-byte font maps codes through charMap; glyph and wide output keep the raw
// codes.
boolean nativeDraw  = !wide && glyphImage==null;
byte charWidths[]   = this.charWidths;
char charMap[]      = TextRenderer.charMap;
byte chars[]        = this.data;
int charsLength     = chars.length;
char out[]          = this.chars;
short lineInfo[]    = this.lineInfo;
// Next free slot in the second half of lineInfo.
int indexSlot       = lineInfo.length>>1;
int cx=1;
int outLength       = out.length;
int wrapMode=this.wrapMode;
int pageWidth       = 0;
int pos             = this.pos;
int oi=0;
boolean hadSpace    = false;
Font fontRef=font;
int spaceWidth      = wide?fontRef.charWidth(' ') : charWidths[32];
int wordStart=0;
int breakHyphenatedAt=-1;
int initialx=0;
int stop=stopCode;
for (;pos<end;)
{
int c=chars[pos++]&0xFF;
if (wide) c|=(0xFF&chars[pos++])<<8;
// The stop byte is consumed. Resetting cx means the line is drawn unjustified, and clearing the
// break point prevents any word split.
if (c==stop) {cx=1;breakHyphenatedAt=-1;break;}
char ch=(char)(nativeDraw?charMap[c]:c);
// non-wrapping
if (wrapMode==0) {if (oi<outLength) out[oi++]=ch;continue;}
// whitespace
if (c<=' ') {if (!justify) {out[oi++]=' ';pageWidth+=spaceWidth;}hadSpace=true; continue;}
int px=pageWidth;
if (hadSpace&&justify) {px+=spaceWidth;out[oi++]=' ';}
out[oi]=ch;
// If the pending space already reaches the width, the character is treated as overflowing.
if (px<width)
  {
  int w=px+(wide?fontRef.charWidth((char)c):charWidths[c]);
  if (w<=width)
    {
    // remember start of each word: x position and output index
    if (hadSpace||oi==0) {lineInfo[cx++]=(short)px;lineInfo[indexSlot++]=(short)oi;}
    if (hadSpace) {hadSpace=false;breakHyphenatedAt=-1;}
    // Every code from 65 up, including all high bytes, counts as a letter for break purposes.
    boolean letter=(c>=65);
    // breakHyphenatedAt marks where the current letter run starts in chars. A non-letter inside
    // the run clears it, so the next letter starts a new run.
    if (breakHyphenatedAt>=0)
    	{
    	if (!letter) breakHyphenatedAt=-1;
    	}
    else if (letter) {wordStart=pageWidth; breakHyphenatedAt=oi; initialx=px;}
    oi++;
    pageWidth=w;
    continue;
    }
  }
// line is full
if (hadSpace||(c<=65&&c!='.'&&c!=','&&c!='-'&&c!=';'&&c!=':'&&c!='!'&&c!='?')) breakHyphenatedAt= -1;
// Unreads the overflowing character so the next line starts with it.
pos--;if (wide) pos--;
break;
}
// The last line of the data is never justified.
if (pos>=end) cx=1;
if (wrapMode!=0)
{
// When a word overflows in modes 2 to 4, the default is to move it whole, from breakHyphenatedAt,
// to the next line.
if (wrapMode!=1&&breakHyphenatedAt>=0)
{
int hWidth=!hyphenate?0:(wide?fontRef.charWidth('-') : charWidths['-']);
int splitAt=breakHyphenatedAt;
boolean hyphenated=false;
if (wrapMode==3&&(oi-breakHyphenatedAt)>=2) /* hyphenation */
{
int p,wordBegin;
// wordBegin is the input position of the word start. This relies on one byte per output character,
// which setData guarantees for mode 3.
wordBegin=p=pos-(oi-breakHyphenatedAt);
int firstVowel=-1,lastVowel=-1;
// Scans at most 20 bytes past the break, and stops if no character from the string set has
// appeared by pos.
int le=pos+20;if (le>charsLength) le=charsLength;
for (;p<le&&(0xFF&chars[p])>=65;p++)
	{
   	int pc=(0xFF&chars[p]);
   	boolean nc="\u00e0\u00ee\u00e8\u00e5\u00f3\u00ee\u00fd\u00fe\u00ff\u00c0\u00ce\u00c8\u00c5\u00d3\u00ce\u00dd\u00de\u00df\u00fb\u00db".indexOf(pc)>=0;
   	if (firstVowel<0&&p>=pos) break;
   	if (nc)
   		{
   		if (firstVowel<0) firstVowel=p;
   		lastVowel=p;
   		}
	}

// At least two characters from the set are needed, and the split must fall no later than the last
// one.
if (firstVowel>=0&&lastVowel>firstVowel)
 {
 // Also keeps two characters after any split and no split past pos.
 int apEnd=(pos<(p-2))?pos:(p-2); // leave at least one char in each part
 if (apEnd>lastVowel) apEnd=lastVowel;
 int found=-1,foundWidth=0;
 int pos2=wordBegin;
 int pc=0xFF&chars[pos2];
 int pw=initialx+hWidth+charWidths[pc];
 boolean prevVowel="\u00e0\u00ee\u00e8\u00e5\u00f3\u00ee\u00fd\u00fe\u00ff\u00c0\u00ce\u00c8\u00c5\u00d3\u00ce\u00dd\u00de\u00df\u00fb\u00db".indexOf(pc)>=0;
 // A split after pos2 needs two or more characters before it, must fit with the hyphen (pw), and
 // depends on the next character: one in the first set must follow another from that set, and any
 // other must be outside the second set. The last fitting candidate wins.
 for (;pos2<apEnd;pos2++)
 	{
   int pc2=0xFF&chars[pos2+1];
   boolean nc2="\u00e0\u00ee\u00e8\u00e5\u00f3\u00ee\u00fd\u00fe\u00ff\u00c0\u00ce\u00c8\u00c5\u00d3\u00ce\u00dd\u00de\u00df\u00fb\u00db".indexOf(pc2)>=0;
   if (pos2>wordBegin && (nc2?prevVowel:"\u00e9\u00c9\u00fc\u00dc\u00fa\u00da".indexOf(pc2)<0) && pw<=width)
   	{
   	foundWidth=pw;
   	found=pos2;
   	}
   pw+=charWidths[pc2];
   prevVowel=nc2;
 	}
 // For example, breakHyphenatedAt=4, wordBegin=100 and found=102 give splitAt=7, leaving three
 // letters on this line.
 if (found>=0) {splitAt=found+1-wordBegin+breakHyphenatedAt; hyphenated=true; pageWidth=foundWidth;}
 }
}
else if (wrapMode==4) /* character wrapping, minWrap=minimal chars in next line */
{
int lMin=minWrap;
// Only splits when at least minWrap characters of the word are already on the line.
if (oi-breakHyphenatedAt>=lMin)
	{
	int p=pos,cl=oi,clEnd=oi+lMin;
	for (;cl<clEnd&&p<charsLength&&((chars[p++]&0xFF)>=65||wide&&chars[p]!=0);cl++)
		{
		if (wide) p++;
		}
	// cl is how far the word reaches in chars, capped minWrap characters past the break.
	int pw1=pageWidth+hWidth;
	int cp=oi;
	int p2=breakHyphenatedAt+lMin;
	for (;;)
		{
		// For example, with minWrap=2 and five more letters ahead, cl-cp is 2 at cp=oi. If the
		// hyphen fits there, nothing moves back and only the hyphen is added. Stepping back stops
		// before fewer than minWrap characters would stay on this line.
		if (cl-cp>=lMin&&pw1<=width) {splitAt=cp; hyphenated=true; pageWidth=pw1; break;}
		if (--cp<p2) break;
		char c=out[cp];
		pw1-=!wide&&!nativeDraw?charWidths[c]:fontRef.charWidth(c);
		}
	}
}
// splitAt 0 means the word began the line, so it stays broken at the overflowing character.
if (splitAt!=0&&splitAt!=oi)  /* split word at splitAt, move cursor back */
	{
	// When the whole word moves, the width goes back to its value before the preceding space.
	if (splitAt==breakHyphenatedAt) pageWidth=wordStart;
	int back=oi-splitAt;
	oi=splitAt;
	// Rewinds the input by the characters moved, twice as many bytes for wide text.
	pos-=back;
	if (wide) pos-=back;
	}
// The hyphen is appended without re-checking width; hWidth was reserved only when hyphenate is
// set.
if (hyphenated&&hyphenate) out[oi++]='-';
}
if (!justify) cx=1;
else if (cx>1&&lineInfo[cx-1]>=pageWidth) {cx--;} /* space at line end */
}

lineInfo[0]=(short)(cx-1);
lineInfo[cx]=(short)pageWidth;
this.pos=pos;
return oi;
}

/* set user font */
public final void switchFont (int index,boolean wrap)
{
// Without wrap, the index is a relative step, and loadFont wraps it into range.
if (!wrap) loadFont(fontIndex+index);
else
	{
	int c=fontIndex;
	int direction=index==0?1:index;
   // With wrap, it keeps stepping while the loaded font uses a glyph image. Arriving back at the
   // starting font instead raises the fontnum property by one, loads that new index and stops.
   for (boolean y=(index!=0);
   	       y||charWidths[0]==0;
   	       y=false)
   	{
   	if ((!y)&&fontIndex==c) {int t=BookReaderMidlet.getIntProperty("fontnum",0); BookReaderMidlet.setIntProperty("fontnum",t+1);loadFont(t); return;}
		loadFont(fontIndex+direction);
   	}
	}
}

/**
 * Header defaults come first, so a missing or short .fd resource leaves a system font with zero
 * spacing and white background bytes.
 */
public final void loadFont (int index)
{
try {
charWidths[0]=1;
charWidths[1]=charWidths[2]=charWidths[3]=charWidths[4]=charWidths[5]=charWidths[6]=charWidths[10]=0;
charWidths[7]=charWidths[8]=charWidths[9]=-1;
int fontNum=BookReaderMidlet.getIntProperty("fontnum",0);
// Wraps the index: with fontnum 3, -1 becomes 2 and 3 becomes 0.
if (index<0) index=fontNum-1; else if (index>=fontNum) index=0;
boolean changeFontIndex=(fontIndex!=index);
fontIndex=index;
InputStream f=getClass().getResourceAsStream("/font"+fontIndex+".fd");
if (f!=null) {f.read(charWidths);f.close();}

charWidths[10]+=BookReaderMidlet.getIntProperty("f_intlin."+fontIndex,0);

// Drops the old glyph image, and the page view's glyph cache if the new font is image-based,
// before loading another image.
if (changeFontIndex)
{
glyphImage=null;
if (charWidths[0]==0) BookReaderMidlet.midlet.pageView.glyphCache=null;
System.gc();
}
font=null;
textHeight=charWidths[10];
if (charWidths[0]==0)
	{
		// without its glyph image the font is drawn in the system font
		if (changeFontIndex) try {glyphImage=Image.createImage("/font"+fontIndex+".png");} catch (IOException e) {}
     	// A font with no image falls back to the system font.
     	if (glyphImage==null) charWidths[0]=1;
     	else
     	  {
int imageWidth=glyphImage.getWidth();
int imageHeight=glyphImage.getHeight();
int orientation=charWidths[3];
// Orientations 1 and 2 store the image turned sideways, so its sides are swapped to get the
// unrotated layout.
if (orientation==1||orientation==2){int t=imageWidth;imageWidth=imageHeight;imageHeight=t;}
// The image holds 14 rows of 16 glyphs, covering codes 32 to 255; glyphs in a row sit side by side
// by width.
int numRows=14;
int imageRows=imageHeight/numRows;
textHeight+=lineHeight=imageRows;
int x=0,y=0,xp=0;
            for (int j=0;xp<448;j++)
            	{
            	int dx=x,dy=y;
            	// For rotated images, the unrotated cell position is turned into its place in the
            	// stored image.
            	if (orientation==1) {dx=imageHeight-y-imageRows;dy=x;} else if (orientation==2) {dx=y;dy=imageWidth-x-charWidths[j+32];}
               glyphOffsets[xp++]=(short)dx; glyphOffsets[xp++]=(short)dy;
            	x+=charWidths[j+32];if ((j&15)==15) {x=0; y+=imageRows;}
    	      }
         }
   }
// Bytes 4 to 6 and 7 to 9 are RGB; the -1 defaults give white background bytes.
textColor=(charWidths[4]&0xFF)<<16|((charWidths[5]&0xFF)<<8)|(charWidths[6]&0xFF);
backColor=(charWidths[7]&0xFF)<<16|((charWidths[8]&0xFF)<<8)|(charWidths[9]&0xFF);

if (BookReaderMidlet.getProperty("f_uicol."+fontIndex) != null)
	{
	textColor=BookReaderMidlet.display.getColor(Display.COLOR_FOREGROUND);
	backColor=BookReaderMidlet.display.getColor(Display.COLOR_BACKGROUND);
	}
if (BookReaderMidlet.getProperty("f_invcol."+fontIndex)!=null)
	{
	int t=textColor;textColor=backColor;backColor=t;
	}
if (BookReaderMidlet.getProperty("f_ital."+fontIndex)!=null)
	charWidths[2] |= Font.STYLE_ITALIC;
if (BookReaderMidlet.getProperty("f_bold."+fontIndex)!=null)
	charWidths[2]|=Font.STYLE_BOLD;

// System font widths are measured through charMap and replace any widths read from the file.
if (charWidths[0]!=0)
	{
   font=Font.getFont(
	Font.FACE_SYSTEM,
	charWidths[2],
	BookReaderMidlet.getIntProperty("f_size."+fontIndex,charWidths[1]));
   lineHeight=font.getHeight();
  	textHeight+=lineHeight;
	for (int i=32;i<256;i++) charWidths[i]=(byte)font.charWidth(charMap[i]);
	}
}
catch (IOException ioe) {}
// Rotation follows the orientation byte even when reading failed.
rotation=charWidths[3];
}

/**
 * Draws the line left in chars by wrapLine at y and returns the height used.
 */
public final int drawTextLine (Graphics g,int length,int y,int width,int clipY2)
{
Image image=loadMarkerImage(0);
if (image!=null)
	{
	resetClip(g);
	g.drawImage(image,0,y,Graphics.LEFT|Graphics.TOP);
	return image.getHeight();
	}
// Unlike wrapLine, here wide text counts as native drawing.
boolean nativeDraw=wide || glyphImage==null;
char chars[] = this.chars;
short lineInfo[]=this.lineInfo;
int slots    = lineInfo[0];
int lineWidth= lineInfo[slots+1];
// A first word at x 0 has no gap before it.
int gaps     = slots;
if (lineInfo[1]==0) gaps--;
int lineHeight=this.lineHeight;
// A glyph font is cut off at clipY2 unless rotation is 1.
if (charWidths[0]==0&&rotation!=1&&clipY2-y<this.lineHeight)
	{
	lineHeight=clipY2-y;
	}
int x=0;
if (gaps<=0)
  { if (nativeDraw) g.drawChars(chars,0,length,0,y,Graphics.LEFT|Graphics.TOP);
    else drawGlyphs(g,chars,0,length,0,y,width,lineHeight);
  }
else
{
int i=1;
int oi        = lineInfo.length/2;
int oindex    = lineInfo[oi];
int lastX=0;
// distribute the free space over the gaps between words
int spaceWidth=width-lineWidth;
int dsw=spaceWidth/gaps;
int mdsw=spaceWidth%gaps;
int sw=0;
int mx=gaps;
while (slots-->0)
{
int wordX=lineInfo[i++];
// Slots with the same x as the previous one get no added space.
if (wordX>lastX)
	{
	x+=wordX-lastX+dsw;
	sw+=mdsw;
	if (sw>=mx) {sw-=mx;x++;}
	}
lastX=wordX;
int oindex2=oindex;
// The last word runs to the end of the line.
if (slots==0) oindex=length; else oindex=lineInfo[++oi];
if (nativeDraw) g.drawChars(chars,oindex2,oindex-oindex2,x,y,Graphics.LEFT|Graphics.TOP);
else drawGlyphs(g,chars,oindex2,oindex-oindex2,x,y,width,lineHeight);
}
}
return textHeight;
}
public static void resetClip (Graphics g) {g.setClip(0,0,screenWidth,screenHeight);}

/**
 * Flag 8 draws a one-pixel shadow on the right and bottom, 4 draws an outline and insets by one,
 * and 1 fills with the background color. They are applied in that order, each shrinking the box.
 */
public final void drawTextBox (Graphics g,char chars[],int pos,int length,int x,int y,int w,int h,int flags)
{
g.setColor(textColor);
if ((flags&8)==8) /* shadow at right and bottom */
	{
	drawShape(g,x+w-1,y+1,1,h-1,BORDER_DIAGONAL);
	drawShape(g,x+1,y+h-1,w-1,1,BORDER_DIAGONAL);
	w--;h--;
	}
if ((flags&4)==4)
	{
	drawShape(g,x,y,w,h,BORDER_DOTTED);
	x++;y++;w--;h--;
	}
if ((flags&1)==1)
	{
	g.setColor(backColor);
	drawShape(g,x,y,w-1,h-1,BORDER_SOLID);
	g.setColor(textColor);
	}
if (chars!=null&&length>0) drawChars(g,chars,pos,length,x,y);
}

public final void drawChars (Graphics g,char chars[],int pos,int length,int x,int y)
{
// The system font draws with the margin offsets but without rotation.
if (charWidths[0]==1) /* system font */
	{ g.drawChars(chars,pos,length,leftOffset+x,topOffset+y,Graphics.LEFT|Graphics.TOP); return; }
drawRotatedChars(g,chars,pos,length,x,y);
}

private void drawRotatedChars (Graphics g,char chars[],int pos,int length,int x,int y)
{
// Rotation 1 mirrors y against screenWidth, because text runs down the screen; rotation 3 gets no
// offset.
if (rotation==0) {x+=leftOffset; y+=topOffset;} else
if (rotation==1) {x+=leftOffset; y=screenWidth-topOffset-y-textHeight;} else
if (rotation==2) {y+=topOffset;}
drawGlyphs(g,chars,pos,length,x,y,(drawWidth+rightOffset),textHeight);
}

/**
 * Returns the total advance width. Each glyph is drawn by clipping to its cell and drawing the
 * whole glyph image shifted, so only that glyph shows.
 */
private int drawGlyphs (Graphics g,char chars[],int pos,int length,int x,int y,int clipX2,int clipY2)
{
int rotation=this.rotation;
int cw=0;
int clipWidth=clipY2;
// For rotated text, the line's y becomes the screen column and the pen moves along screen y.
if (rotation>0) {int t=x;x=y;y=(rotation==1?t:clipX2-t);}
int rightEdge=x;
if (x<0) {clipWidth+=x; x=0;}
for (;length-->0;)
	{
	int character=chars[pos++];
	int w=charWidths[character];
	cw+=w;
	// Rotation 2 runs upward, so it moves before drawing.
	if (rotation==2) y-=w;
	character-=32;
	// Codes up to 32 advance the pen but draw nothing.
	if (character>0)
	{
	character<<=1;
	if (rotation==0) {clipWidth=w;} else {clipY2=w;}
	g.setClip(x,y,clipWidth,clipY2);
	g.drawImage(glyphImage,rightEdge-glyphOffsets[character],y-glyphOffsets[character+1],Graphics.LEFT|Graphics.TOP);
	}
	if (rotation==0) {rightEdge+=w; x+=w;} else
	if (rotation==1) {y+=w;}
	}
return cw;
}

/**
 * Without a system font, widths come from the table indexed by char code.
 */
public final int measureWidth (char chars[],int pos,int length)
{
if (font!=null) return font.charsWidth(chars,pos,length);
int width=0;
for (int i=0;i<length;i++) width+=charWidths[chars[i+pos]];
return width;
}

/**
 * Only lines starting with [tcbrimg are image markers. The path is / plus the index padded to two
 * digits, an underscore and the ten chars from index 5; index 0 gives /00_ followed by those
 * chars.
 */
private Image loadMarkerImage (int index)
{
char chars[]=this.chars;
if (!(chars[0]=='['&&chars[1]=='t'&&chars[2]=='c'&&chars[3]=='b'&&
			 chars[4]=='r'&&chars[5]=='i'&&chars[6]=='m'&&chars[7]=='g')) return null;
StringBuffer sb=new StringBuffer("/").append(index>9?"":"0").append(index).append('_');
sb.append(chars,5,10);
return BookReaderMidlet.loadImage(sb.toString());
}
}
