/*
 * Shows a paged, right-to-left index of the 114 surahs drawn from glyph images, and lets the user
 * pick one to open in a PageReader screen. The constructor loads a packed resource and splits it
 * into a glyph sprite sheet and a frame list, which buildFrames cuts into pages recorded in
 * pageStarts. drawGlyphs renders one page into bufferImage, and paint shows that buffer with a
 * marker arrow at the current row and column. keyPressed moves the menu highlight or the marker,
 * redrawing when the column crosses a page boundary, while commandAction opens the index, a
 * bookmark, help, about or the chosen surah. surahNumber, row, column, lineIndex and segmentIndex
 * are shared position state that every key handler must keep consistent.
 */
package quran;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;

public final class MushafCanvas extends Canvas implements CommandListener {
    /**
     * The order matters: commandAction compares the selected entry against menuItems[0] to [3],
     * and paint moves the highlight 29 pixels per menuIndex.
     */
    private String[] menuItems = { "Index", "Goto Bookmark", "Help", "About" };
    private String[] chapterMenu = { "Souar" };
    /**
     * Holds either menuItems or chapterMenu; keyPressed tells main menu mode from surah mode by
     * comparing this reference.
     */
    private String[] currentMenu;
    private int menuIndex;

    private int rows;
    private int columns;

	/**
	 * 1-based page number; page n spans frames from pageStarts[n-1] up to, but not including,
	 * pageStarts[n].
	 */
	private int segmentIndex = 1;
	/**
	 * Marker position on the current page, both 1-based, with column 1 the rightmost.
	 */
	int column = 1;
    int row = 1;
    int surahNumber = 1;

    /**
     * pageLimit is the number of columns needed for all 114 entries; lineIndex counts the current
     * column across all pages, from 1 to pageLimit.
     */
    private int pageLimit;
    private int lineIndex = 1;
    int topOffset;

    /**
     * Maps each position of the index data to a sprite frame; frame 148 marks the end of a line.
     */
    private int[] frameSequence;
    /**
     * Three entries per glyph frame, of which only the first is read, as the glyph's advance
     * width.
     */
    int[] glyphTable;

	/**
	 * Chooses what paint draws: the rendered index page when true, the main menu when false.
	 */
	private boolean showingBuffer = false;

    private Command selectCommand;
    private Command exitCommand;
    private Command menuCommand;

    private TiledLayer background;
    Image tileImage;
    Image glyphImage;
    Image bufferImage;
    private Image markerImage;
    private Image selectorImage;
    Image blankImage;
    Image iconImage;

    private Sprite glyphSprite;
    /**
     * Frame offsets where each page begins, starting at 0 and ending with the end offset, so it
     * holds one more element than there are pages.
     */
    private Vector pageStarts = new Vector();

    private byte[] indexData;
    Display display;
    Displayable returnScreen;
    
	public MushafCanvas(Display display, Displayable returnScreen) {
		this.display = display;
		this.returnScreen = null;
		try {
			setCommandListener(this);
	    	this.currentMenu = menuItems;
	        this.menuIndex = 0;
	        // Each entry takes a 35-pixel line; e.g. a 320-pixel-high screen gives 9 rows and
	        // topOffset (320 - 315) / 2 = 2, centring them.
	        this.rows = this.getHeight() / 35;
	        this.topOffset = (this.getHeight() - this.rows * 35) / 2;
	        this.columns = (this.getWidth() / 110);
	        // Ceiling of 114 / rows: with 9 rows, 114 / 9 is 12 with remainder 6, so pageLimit is
	        // 13.
	        this.pageLimit = 114 / this.rows + (114 % this.rows != 0 ? 1 : 0);
	        this.pageStarts.addElement(new Integer(0));
	        this.selectCommand = new Command("Select.", Command.OK, 0);
	        this.exitCommand = new Command("Exit", Command.OK, 1);
	        this.menuCommand = new Command("Menu", Command.OK, 1);

		    addCommand(this.selectCommand);
		    addCommand(this.exitCommand);
		    // loadData must run first: it fills glyphTable and returns the buffer whose first 1105
		    // bytes feed buildFrames and whose bytes from offset 1104 are decoded into glyphImage.
		    this.indexData = loadData();
		    this.glyphImage = Image.createImage(indexData, 1104, 14859);
		    this.tileImage = Image.createImage("/quran/data/3");
		    this.markerImage = Image.createImage("/quran/data/0");
		    this.selectorImage = Image.createImage("/quran/data/4");
		    this.iconImage = Image.createImage("/quran/data/1");
		    this.blankImage = Image.createImage(117, 30);
		    // One extra row and column of 23-pixel cells covers the screen when its size is not a
		    // multiple of 23.
		    this.background = new TiledLayer(getWidth() / 23 + 1, getHeight() / 23 + 1, tileImage, 23, 23);
		    this.background.fillCells(0, 0, background.getColumns(), background.getRows(), 2);
		    this.background.setPosition(0, 0);
		    // The sprite must exist before buildFrames, which installs the frame sequence on it.
		    this.glyphSprite = new Sprite(glyphImage, 30, 40);
		    this.bufferImage = Image.createImage(this.getWidth(), this.getHeight());
		    this.buildFrames();
            this.indexData = null;
		}
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	}

	public final void commandAction(Command command, Displayable d) {
		if (command == selectCommand) {
    		// Selecting Index renders the page for segmentIndex and switches to surah mode,
    		// replacing Exit with Menu.
    		if (currentMenu[menuIndex].equals(menuItems[0])) {

    			/*  draw the current page into the buffer that paint shows */

				drawGlyphs(((Integer) pageStarts.elementAt(segmentIndex - 1)).intValue(), ((Integer) pageStarts.elementAt(segmentIndex)).intValue());
				this.showingBuffer = true;
				currentMenu = chapterMenu;
				repaint();
				removeCommand(exitCommand);
				addCommand(menuCommand);
				return;
    		}
    		else if (this.currentMenu[this.menuIndex].equals(this.menuItems[1])) {

    			// check the bookmark and display the page
                RecordStore recordStore;
                
                try {
                    // try to open the recordstore
                    recordStore = RecordStore.openRecordStore("Bookmark1", true);

                    // An empty store is only closed; nothing else is shown.
                    if (recordStore.getNumRecords() == 0) {
                        recordStore.closeRecordStore();
                    }
                    else {
                        // Surah and line are stored as decimal text in records 1 and 2.
                        int surahSaved = Integer.parseInt(new String(recordStore.getRecord(1)));
                        int lineSaved = Integer.parseInt(new String(recordStore.getRecord(2)));
                        
                        recordStore.closeRecordStore();

                        // get the page of bookmark
                        this.menuIndex = 0;
                        // Opens the index through the Index branch, then simulated DOWN or UP
                        // presses walk the marker, redrawing pages as needed, until surahNumber
                        // matches the saved surah.
                        this.commandAction(selectCommand, this);

                        while (this.surahNumber < surahSaved) {
                        	keyPressed(getKeyCode(Canvas.DOWN));
                        }

                        while (this.surahNumber > surahSaved) {
                        	keyPressed(getKeyCode(Canvas.UP));
                        }
                        // Clearing the saved reader forces a fresh one, which is then positioned
                        // at the saved line.
                        PageReader.savedReader = null;
                        PageReader pageReader = new PageReader(this);
                        pageReader.setLine(lineSaved);
                        display.setCurrent(pageReader);
                    }
                }
                catch (Exception e) {
                    // Any failure, including a store with only one record or non-numeric content,
                    // falls back to opening the index and showing an alert over it.
                    e.printStackTrace();
                	this.currentMenu = this.menuItems;
                	this.menuIndex = 0;
                    this.commandAction(selectCommand, this);
                	Alert alert = new Alert("Error");
                    alert.setTimeout(Alert.FOREVER);
                    alert.setString("Bookmark is not set");
                	display.setCurrent(alert, this);
                }
                return;
            }
    		else if (this.currentMenu[this.menuIndex].equals(this.menuItems[2])) {
    			Alert alert = new Alert("Help");
    			alert.setTimeout(Alert.FOREVER);
    			alert.setString("Use the Left key or 1 for the next screen, \nUse the Right key or 3 for the previous screen\nPress '*' to show the current Sourate.");
    			display.setCurrent(alert, this);
    			return;
    		}
    		else if (this.currentMenu[this.menuIndex].equals(this.menuItems[3])) {
    			Alert alert = new Alert("About");
    			alert.setTimeout(Alert.FOREVER);
    			alert.setString("Moshaf 1.0 by\nE-mail: contact@mail.example");
    			display.setCurrent(alert, this);
    			return;
    		}
    		else if (this.currentMenu[0].equals(this.chapterMenu[0])) {
    			if (surahNumber == PageReader.savedSurah) {
    				display.setCurrent(PageReader.savedReader);
    			}
    			else {
    				PageReader.savedReader = null;
					display.setCurrent(new PageReader(this));
				}
    			return;
    		}
    	}
    	else {
    		// Other commands are told apart by label; Menu leaves the index, restores the main
    		// menu and swaps the command back to Exit.
    		if (command.getLabel().equals("Menu")) {
    			this.showingBuffer = false;
    			this.currentMenu = this.menuItems;
    			this.repaint();
    			this.removeCommand(menuCommand);
    			addCommand(exitCommand);
    			return;
    		}
			else if (command.getLabel().equals("Exit")) {
    			try {
    				Quran.exit();
    			}
    			catch (Exception e) {
    				display.setCurrent(returnScreen);
    			}
    			return;
    		}
    	}
    }

	/**
	 * Each arrow is accepted both as getKeyCode's mapping and as the raw codes -1 up, -2 down, -3
	 * left, -4 right, -5 fire. LEFT or '1' moves forward and RIGHT or '3' moves back, because
	 * columns run right to left.
	 */
	public final void keyPressed(int keyCode) {
		if (keyCode != getKeyCode(Canvas.DOWN) && keyCode != -2) {
			if (keyCode != getKeyCode(Canvas.UP) && keyCode != -1) {
				if (keyCode != getKeyCode(Canvas.FIRE) && keyCode != -5) {
			        if (keyCode != getKeyCode(Canvas.LEFT) && keyCode != '1' && keyCode != -3) {
						// RIGHT steps back one column, lowering surahNumber by rows at the same
						// row, and undoes the change if it would go below 1. Passing the rightmost
						// column redraws the previous page, wrapping from the first page to the
						// last, with the marker in its leftmost column.
						if(keyCode == getKeyCode(Canvas.RIGHT) || keyCode == '3' || keyCode == -4) {
				            lineIndex--;
				            surahNumber -= this.rows;
				            if(surahNumber < 1) {
				              surahNumber += this.rows;
				              lineIndex++;
				              return;
				            }

				            column--;
				            if (column < 1) {
				              column = columns;
				              segmentIndex--;

									if (segmentIndex < 1) {
										segmentIndex = pageStarts.size() - 1;
									}
									drawGlyphs(((Integer) pageStarts.elementAt(segmentIndex - 1)).intValue(), ((Integer) pageStarts.elementAt(segmentIndex)).intValue());
								}

							repaint();
			            }
					}
			        else if(currentMenu.equals(chapterMenu)) {
			            lineIndex++;
			            if (surahNumber == 114 || lineIndex > pageLimit) {
			              surahNumber = row;
			              column += columns;
			              lineIndex = 1;
			            }
			            else surahNumber += this.rows;

			            column++;

			            // step back inside the last page when past the final entry
			            checkOverflow: {
			              if (surahNumber > 114) {
			                surahNumber -= this.rows;
			                do { 
			                  if(surahNumber >= 114 || lineIndex > pageLimit) {
			                    break checkOverflow;
			                  }

			                  row++;
			                  surahNumber++;
			                }
			                while(row <= this.rows);
			                
			                row = 1;
			              }
			            }

			            // Crossing the left edge moves to the next page, wrapping after the last
			            // one, and redraws the buffer.
			            if (column > this.columns) {
			              column = 1;
			              segmentIndex++;
			              if (segmentIndex > pageStarts.size() - 1) {
			                segmentIndex = 1;
			              }

							drawGlyphs(((Integer) pageStarts.elementAt(segmentIndex - 1)).intValue(), ((Integer) pageStarts.elementAt(segmentIndex)).intValue());
						}
						repaint();
			        }
				}
				else commandAction(selectCommand, this);
				return;
			}
			else if(this.currentMenu == this.menuItems) {
		      if (menuIndex > 0) {
		        menuIndex--;
		      }
		      else menuIndex = currentMenu.length - 1;
		    }
			else if(this.currentMenu == chapterMenu) {
		      surahNumber--;
		      if(surahNumber < 1) {
		        surahNumber = 1;
		        return;
		      }
		      else {
		        row--;
		        if (row < 1 || surahNumber < 1) {
		          if(surahNumber < 1) surahNumber = 114;
		          row = this.rows;
		          surahNumber += this.rows;
		          keyPressed(getKeyCode(Canvas.RIGHT));
		        }
		      }
		    }
		    repaint();
		    return;
		}
		else if(this.currentMenu == menuItems) {
		        if (menuIndex < this.currentMenu.length - 1) menuIndex++;
		        else menuIndex = 0;
		      }
		else if(this.currentMenu == chapterMenu) {
		        row++;
		        surahNumber++;

		        if (row > this.rows || surahNumber > 114) {
		          row = 1;
		          if (surahNumber > 114) {
		            surahNumber = 1;
		            column = 0;
		          }
		          surahNumber -= this.rows;
		          keyPressed(getKeyCode(Canvas.LEFT));
		        }
		    }
		repaint();
	}

	/**
	 * Reads the whole data/index resource into a fixed 15964-byte buffer, storing each byte
	 * reduced by 3, then data/st into glyphTable. Read errors are swallowed, so a short read
	 * leaves the remaining entries zero.
	 */
	private byte[] loadData() {
	    byte[] buffer = new byte[15964];
	    int byteIndex = 0;
	    InputStream in = this.getClass().getResourceAsStream("data/index");
		try {
		    int c;
		    while ((c = in.read()) != -1 ) {
		    	buffer[byteIndex++] = (byte) (c - 3);
		    }
		}
		catch (Exception e) {}
		in = this.getClass().getResourceAsStream("data/st");
		this.glyphTable = new int[444];
		int tableIndex = 0;
		try {
		    int c;
		    while ((c = in.read()) != -1 ) {
		    	this.glyphTable[tableIndex++] = c;
		    }
		    in.close(); 
		}
		catch (Exception e) {
			
		}
		return buffer;
	}

	/**
	 * The marker is anchored by its top-right corner, 105 pixels per column from the right edge
	 * and 15 pixels below the row's top.
	 */
	protected final void paint(Graphics g) {
		if (this.showingBuffer) {
			g.drawImage(bufferImage, 0, 0, 0); 
			// Display the pager arrow
      		g.drawImage(
      			markerImage, 
      			(this.getWidth() - 2) - (this.column - 1) * 105, 
      			(this.row - 1) * 35 + this.topOffset + 15,
      			Graphics.TOP | Graphics.RIGHT);
		}
		else {
			background.paint(g);
		
			int imageX = (getWidth() - this.selectorImage.getWidth()) / 2;
			int imageY = (getHeight() - this.selectorImage.getHeight()) / 2;
		
			// The bar is filled first, so the selector image is drawn over it.
			g.setColor(51, 153, 255);
			g.fillRoundRect(imageX, imageY + this.menuIndex * 29, 64, 29, 5, 5);
			g.drawImage(this.selectorImage, imageX, imageY, 0);
		}  
	}

    /**
     * Each value 148 ends a line; after rows * columns lines, the index after that marker is
     * appended as the next page start, and a final partial page is closed at 1104. E.g. with 9
     * rows and 2 columns, every 18th line end starts a new page.
     */
    private void buildFrames() {
	    this.frameSequence = new int[1105];
	    int lineCount = 0;
		for (int i = 0;i < this.frameSequence.length; i++) {
			int frame = this.indexData[i] & 0xff;
			if (frame == 148) {
        		lineCount++;
      		}
      		if(lineCount == this.rows * this.columns) {
            	this.pageStarts.addElement(new Integer(i + 1));
        		lineCount = 0;
      		}
			this.frameSequence[i] = frame;
		}

		if (lineCount != 0) {
			this.pageStarts.addElement(new Integer(1104));
		}
	    this.glyphSprite.setFrameSequence(this.frameSequence);
	    this.indexData = null;
    }

	/**
	 * Frames of 148 and above, including the line-end marker, advance by 0.
	 */
	public final int getGlyphWidth(int frame) {
		int width = 0;
		if (frame < 148) width = this.glyphTable[frame * 3];
		return width;
	}

	/**
	 * Clears bufferImage with the background and lays out frames from start to end - 1, right to
	 * left. Each glyph moves x left by its width, a 148 frame starts the next 35-pixel line, and a
	 * line that would pass the bottom starts a column 105 pixels further left. setFrame takes the
	 * sequence index, so the sprite shows frameSequence[frameIndex].
	 */
	private void drawGlyphs(int start, int end) {
	    int y = this.topOffset;
	    int rightMargin = this.getWidth();
	    Graphics g = bufferImage.getGraphics();
	    this.background.paint(g);
	    int x = rightMargin - this.glyphSprite.getWidth() - 15;

		// Draw page data on the buffer
		for(int frameIndex = start; frameIndex < end; frameIndex++) {
        	int frame;
        	if (y + 35 > this.getHeight()) {
          		y = this.topOffset;
          		rightMargin -= 105;
          		x = rightMargin - 45;
        	}
        	frame = frameSequence[frameIndex];
        	this.glyphSprite.setPosition(x, y - 5);
        	this.glyphSprite.setFrame(frameIndex);
        	this.glyphSprite.paint(g);
        	x -= this.getGlyphWidth(frame); 
			
			if(frame == 148) {
				y += 35;
				x = rightMargin - this.glyphSprite.getWidth() - 15;
			}
      	}
    }
}
