import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Read-only text viewer that splits text into screen-wide lines lazily. Each wrap pass records at
 * most maxLines+1 line starts, and paint keeps wrapping until the end of the text is reached.
 */
public final class WrappedTextView extends CanvasScreen
{
    public AppSettings settings;
    private StringBuffer text = null;
    private Font font;
    private int lineHeight;
    private int visibleLines = 0;
    private int topLine = 0;
    private int viewWidth = 0;
    private int lineOffsets[];
    private int lineCount;
    public FtpMid owner;
    public String fileName;
    private int maxLines;
    private boolean needsWrap;
    private boolean wrapComplete;
    private int lastWrapPos;
    private static int cancelKey;

    public WrappedTextView(CanvasHolder ch, FtpMid ftpMid, String title, AppSettings settings)
    {
	super(ch, title);
	lineCount = 0;
	// Fixed line table. For maxFileSize 10240 it holds 1024 line starts; more lines make wrapText
	// throw FtpException.
	lineOffsets = new int[settings.maxFileSize / 10];
	this.settings = settings;
	owner = ftpMid;

	font = Font.getFont(settings.fontFace, settings.fontStyle, settings.fontSize);
	lineHeight = font.getHeight();
	viewWidth = ch.getCanvas().getWidth();
	{
	    int h = ch.getCanvas().getHeight();
	    // Lines per wrap pass. For example, a 160 pixel canvas with a 14 pixel font gives 11.
	    maxLines = (h - 2) / lineHeight;
	}
	cancelKey = Capabilities.exitKey;
	needsWrap = true;
    }

    public final void setText(StringBuffer text)
	throws FtpException
    {
	if (text == null) {
	    throw new FtpException("Невозможно отобразить файл");
	}
	this.text = text;
	lineCount = 0;
	lastWrapPos = 0;
	// Lines beyond this first pass are added later by paint.
	lastWrapPos = wrapText(0, 0);

	if (lineCount == 0) {
	    topLine = 0;
	}
	else if (topLine >= lineCount) {
	    topLine = lineCount - 1;
	}
	repaint();
    }

    public final void setBackColor(int i)
    {
	settings.backColor = i;
	repaint();
    }

    public final void setTextColor(int i)
    {
	settings.textColor = i;
	repaint();
    }

    public final void setFont(int face, int style, int size)
	throws FtpException
    {
	if (face != -1) {
	    settings.fontFace = face;
	}
	if (style != -1) {
	    settings.fontStyle = style;
	}
	if (size != -1) {
	    settings.fontSize = size;
	}
	// Lines measured with the old font are wrapped again from the beginning, as for new text,
	// and the view goes back to the top.
	font = Font.getFont(settings.fontFace, settings.fontStyle, settings.fontSize);
	lineHeight = font.getHeight();
	maxLines = (canvas.getCanvas().getHeight() - 2) / lineHeight;
	topLine = 0;
	setText(text);
    }

    public final int getPageStart()
    {
	if (lineCount == 0) {
	    return 0;
	} else {
	    return lineOffsets[topLine];
	}
    }
    public final int getPageEnd()
    {
	if (lineCount == 0) {
	    return 0;
	} else if (topLine + visibleLines > lineCount - 1) {
	    return text.length();
	} else {
	    return lineOffsets[topLine + visibleLines];
	}
    }

    public final void keyPressed(int key)
    {
	int action = super.canvas.getCanvas().getGameAction(key);

	if (action == Canvas.DOWN || key == '8') {
	    if (topLine >= lineCount - 1) {
		return;
	    }
	    topLine++;
	} else if (action == Canvas.UP || key == '2') {
	    if (topLine <= 0) {
		return;
	    }
	    topLine--;
	} else if (action == Canvas.RIGHT || key == '6') {
	    // Pages forward only if the new top line exists. visibleLines is set in paint, so before
	    // the first paint, paging moves by zero.
	    if (topLine + visibleLines > lineCount - 1) {
		return;
	    }
	    topLine += visibleLines;
	} else if (action == Canvas.LEFT || key == '4') {
	    if ((topLine - visibleLines) < 0) {
		topLine = 0;
	    } else {
		topLine -= visibleLines;
	    }
	} else if (key == cancelKey || key == '1') {
	    owner.TextEditor_Dispose();
	    return;
	}
	repaint();
    }

    /**
     * A held navigation key keeps moving. The exit key acts only on press.
     */
    public final void keyRepeated(int key)
    {
	int action = super.canvas.getCanvas().getGameAction(key);

	if (
	    (action == Canvas.DOWN) ||
	    (key == '8') ||
	    (action == Canvas.UP) ||
	    (key == '2')
	) {
	    keyPressed(key);
	} else {
	    if (
		(action == Canvas.RIGHT) ||
		(key == '6') ||
		(action == Canvas.LEFT) ||
		(key == '4')
	    ) {
		keyPressed(key);
	    }
	}
    }


    /*Заполняет lineOffsets началами строк, начиная с позиции start;
    за один вызов обрабатывается не больше maxLines строк*/
     private int wrapText (int start, int arrStart)
     
       throws FtpException
    {
	// Appends from index arrStart. A start of -1 means wrapping had finished, so it restarts from
	// an empty table at offset 0.
	lineCount = arrStart;

	if (start == -1) {
	    start = 0;
	    lineCount = 0;
	}

	// The pass stops once lineCount exceeds this, which is after maxLines+1 new entries.
	int limit=arrStart+maxLines;

	int pos = start;
	try {
	    if (text.length() != 0)
	    	do {
	        lineOffsets[lineCount] = pos;
	        lineCount++;  
	        pos = findNextLineBreak(pos);
		/*Достигнут предел строк за один проход*/
			if (lineCount > limit) {  
				wrapComplete = false;
				break;
			}
	    } while (pos != -1);
	} catch (Exception e) {
	    // An index past the end of lineOffsets ends up here.
	    throw new FtpException("Слишком много строк в файле");
	}
	/*Указатель в конце текста*/
	if (pos == -1) {
	    wrapComplete = true;
	} 
	
	return pos;
    }

    /*Находим конец строки, и возвращаем позицию указателя на текст
    или -1, если текст закончился*/
    private int findNextLineBreak(int startPosition) {
		boolean done=false;
		int lineWidth = 0;
		char currentChar ;
		int lastSpaceIndex = startPosition;
		int p = startPosition;
		// Index of the last character, not the length.
		int textLength = text.length() - 1;
		currentChar = text.charAt(p);
		while (!done) {
				if (currentChar == '\r') {
				done = true;
				if (++p <= textLength) {
				currentChar = text.charAt(p);
				if (currentChar == '\n') {
				p++;
				}
				}
			} else if (currentChar == '\n') {

		done = true;
		p++;
			} else {

/*Вычисляем ширину отображаемго текста*/
		lineWidth += font.charWidth(currentChar);
			if (lineWidth > viewWidth) {

/*Если последний пробел не первый и не равен текущей позиции p*/		
			if (lastSpaceIndex != startPosition && lastSpaceIndex != p) {
				// indicate p as the next left unconsumed character.
				p = lastSpaceIndex + 1;
			}
			done = true;
			} 

			
			else {
		/*Переходим к следующему символу*/
				if (++p > textLength) {
				done = true;
				} 
				else {
				currentChar = text.charAt(p);
				if (currentChar == ' ') {
				lastSpaceIndex = p;
				}
				}
			}
			}
		}
    // Returns -1 once every character has been used.
    if   (p>textLength)
    	return (-1);
    else
    	return p;
}

    public final void paint(Graphics g)
    {
	int xStart = g.getClipX();  
	int yStart = g.getClipY();
	// Later wrap passes use this width, so wrapping follows the clip area rather than the canvas
	// width read in the constructor.
	viewWidth = g.getClipWidth();   
	int displayHeight = g.getClipHeight(); 
	g.setColor(settings.backColor);    
	g.fillRect(xStart, yStart, viewWidth, displayHeight);
	g.setFont(font);
	g.setColor(settings.textColor);  
	
	if (text == null) {
	    return;
	} 
	else if (text.length() == 0) {
	    return;
	}

	char ch;
	int xPos = xStart;      
	int yPos = yStart + 1;    

	// For example, clip height 160 and line height 14 gives 11 lines, with 2 pixels kept as
	// margin.
	visibleLines = (displayHeight - 2) / lineHeight;

	int linesToDraw;
	if ((linesToDraw = (topLine + visibleLines) - 1) > lineCount - 1) {
	    linesToDraw = lineCount - 1;
	}
	int posStart;
	int posEnd;

	int i;

	for (i = topLine; i <= linesToDraw; i++) {
	    xPos = xStart;
	    posStart = lineOffsets[i];
	    if (i + 1 >= lineCount) {
		posEnd = text.length() - 1;
	    } else {
		posEnd = lineOffsets[i + 1] - 1;
	    }
/*Рисуем символы строки до её конца или до перевода строки*/
	    for (int j = posStart; j <= posEnd; j++) {
		// Line terminators belong to the line they end and are skipped when drawing.
		if ((ch = text.charAt(j)) == '\r' || ch == '\n') {
		    break;
		}
		g.drawChar(ch, xPos, yPos, Graphics.TOP | Graphics.LEFT);
		xPos += font.charWidth(ch);
	    }
	   yPos += lineHeight;
	}

	// Each repaint wraps one more chunk until wrapComplete is set.
	if (needsWrap) {
	    if (!wrapComplete)
		lastWrapPos = wrapTextSafe(lastWrapPos, lineCount);
	}
 }
    /**
     * Same as wrapText, but prints the error and returns -1 instead of throwing, since paint
     * cannot throw it. A full line table ends the wrapping: the view keeps the lines it has.
     */
    private int wrapTextSafe(int start, int arrStart)
    {
	try
	{
	    lastWrapPos = wrapText(start, arrStart);

	    return lastWrapPos;
	}
	catch (FtpException e)
	{
	    e.printStackTrace();
	    wrapComplete = true;
	}
	return -1;
    }    
}
