import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable
{
	public boolean key2Pressed = false;
	public boolean busy = false;
	public boolean canResume = false;
	public boolean cancelPressed = false;
	public boolean key2Held = false;
	public Image cancelImage = loadImage("/cancel.png");
	public Image titleImage = loadImage("/title.png");
	public boolean firstRun = true;
	public boolean bookOpen = false;
	public boolean animating = false;
	public boolean battleActive4 = false;
	public boolean battleActive = false;
	public boolean debugMode = false;
	public midp midlet;
	public boolean busy2 = false;
	public boolean continueEnabled = true;
	public boolean redraw = true;
	public int[] layout = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 5, 2, 8, 13, 1};
	public short[][] eventMap = null;
	public byte[][] escData;
	public byte[][][] mapData2 = null;
	public String currentPath = null;
	public int frameCounter = 0;
	public int pageIndex = 0;
	public int menuIndex = 0;
	public int gold = 0;
	public boolean actionReady = true;
	public Image overlayImage;
	public Image bannerImage;

	// Clears the high flag bits of every tile on the layer, then marks blocking tiles and event tiles
	public void applyTileFlags(int layer)
	{
		for (int i = 0; i < mapData2[layer].length; i++)
		{
			for (int j = 0; j < mapData2[layer][i].length; j++)
			{
				// Clearing bits 0x40 and 0x80 first means flags from an earlier call never carry
				// over; the compound OR narrows back to byte, so a flagged tile reads as negative.
				mapData2[layer][i][j] &= 0x3f;
				switch (mapData2[layer][i][j] & 0x3f)
				{
					case 1:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 22:
					case 23:
					case 24:
					case 25:
					case 26:
					case 27:
					case 29:
					case 32:
					case 33:
					case 39:
					case 40:
					case 41:
					case 42:
					case 43:
					case 44:
					case 45:
						mapData2[layer][i][j] |= 0x80;
						break;
				}
			}
		}

		for (int i = 0; i < eventMap.length; i++)
		{
			if (eventMap[i][0] == 1)
			{
				if (eventMap[i][3] == layer)
				{
					boolean hasFlag = false;

					if ((eventMap[i][5] == 1) || (eventMap[i][5] == 6))
					{
						hasFlag = true;
					}

					if (hasFlag == true)
					{
						// Event rows hold x in column 1, y in column 2 and layer in column 3, and
						// the map is indexed layer, y, x. Kinds 1 and 6 get only 0x40; every other
						// kind also gets 0x80.
						mapData2[eventMap[i][3]][eventMap[i][2]][eventMap[i][1]] |= 0x40;
					} 
					else
					{
						mapData2[eventMap[i][3]][eventMap[i][2]][eventMap[i][1]] |= 0xc0;
					}

				}
			}

		}

	}

	protected void keyPressed(int key)
	{
		// Each press starts from no flags, so only one direction bit is set at a time.
		keyFlags = 0;
		System.out.println("key = " + key);

		try
		{
			switch (key)
			{
				case -7:
					keyFlags |= 0x1000000;
					busy = true;
					break;

			}
		}
		catch (Exception e)
		{
		}

		try
		{
			switch (key)
			{
				case -7:
					cancelPressed = true;

					// Changing state here before the state switch below means this same -7 press
					// is then handled by the state 4 branch, not by state 3's own -7 case.
					if (frameCounter == 3)
					{
						frameCounter = 4;
						layout[5] = 1;
						keyFlags = 0;
					}

					if (bookOpen)
					{
						if (!(canResume))
						{
							frameCounter = 4;
						}
						else
						{ 
							frameCounter = 3;
						}

						bookOpen = false;
						firstRun = false;
					}

					flushScreen();


					break;

				case -6:
					key2Pressed = true;
					key2Held = true;
					if (animating)
					{
						if (busy2)
						{
							// While busy2 is set, a -6 press skips all state handling.
							return;
						}
						if ((layout[5] == 1) & (continueEnabled))
						{
							frameCounter = 3;
							// Clearing the key stops the state 3 menu below from treating this
							// same -6 press as a selection.
							key = 0;
							keyFlags = 0;
						}
						animating = false;
					}

					flushScreen();
					break;

				case 53:
				case -5:
					key2Held = false;
					break;

			}
		}
		catch (Exception e)
		{
		}

		switch (frameCounter)
		{
			case 9:
				try
				{
					switch (key)
					{
						case 56:
						case -2:
							frameCounter = 10;
							flushScreen();
							break;
					}
				}
				catch (Exception e)
				{
				}
				break;

			case 10:
				try
				{
					switch (key)
					{
						case 56:
						case -2:
							frameCounter = 11;
							flushScreen();
							break;


						case 50:
						case -1:
							frameCounter = 9;
							flushScreen();
							break;

					}
				}
				catch (Exception e)
				{
				}
				break;

			case 11:
				try
				{
					switch (key)
					{
						case 50:
						case -1:
							frameCounter = 10;
							flushScreen();
							break;
						case 53:
						case -5:
							battleActive = true;
							break;
					}
				}
				catch (Exception e)
				{
				}
				break;
			case 3:
				try
				{
					switch (key)
					{
						case 50:
						case -1:
							if (menuIndex > 0)
							{
								menuIndex--;
							}

							flushScreen();
							break;
						case 56:
						case -2:
							// The menu has four entries, 0 to 3.
							if (menuIndex < 3)
							{
								menuIndex++;
							}

							flushScreen();
							break;
						case 53:
						case -5:
						case -6:
							key2Held = false;
							key2Pressed = false;

							switch (menuIndex)
							{
								case 0:
									frameCounter = 4;
									layout[5] = 1;
									keyFlags = 0;
									flushScreen();
									break;

								case 1:
									frameCounter = 1;
									flushScreen();
									canResume = true;
									break;

								case 2:
									titleImage = loadImage("/title.png");
									frameCounter = 4;
									layout[5] = 0;
									continueEnabled = false;
									keyFlags = 0;
									
									break;

								case 3:
									// MIDP does not call destroyApp on notifyDestroyed, so it is
									// called first.
									midlet.destroyApp(true);
									midlet.notifyDestroyed();
									break;
							}

							break;

						case -7:
							frameCounter = 4;
							layout[5] = 1;
							flushScreen();
							break;
					}
				}
				catch (Exception e)
				{
				}
				break;

			case 1:
				try
				{
					switch (key)
					{
						case 50:
						case -1:
							if (pageIndex > 0)
							{
								pageIndex--;
							}

							flushScreen();
							break;

						case 56:
						case -2:
							// Pages run from 0 to 49.
							if (pageIndex < 49)
							{
								pageIndex++;
							}
							flushScreen();
							break;

					}
				}
				catch (Exception e)
				{
				}
				break;
			case 4:

			case 5:

			case 6:
				try
				{
					// Direction keys only set their flag; the fire key and an allowed soft key also trigger an action
					switch (key)
					{
						case 53:
						case -5:
							break;
						case 50:
						case -1:
							keyFlags |= 0x1000;
							// Up and down both flip this between 0 and 1.
							if (gold == 0)
							{
								gold = 1;
							}
							else
							{ 
								gold = 0;
							}
							return;
						case 52:
						case -3:
							keyFlags |= 0x2000;
							return;
						case 54:
						case -4:
							keyFlags |= 0x4000;
							return;
						case 56:
						case -2:
							keyFlags |= 0x8000;
							if (gold == 0)
							{
								gold = 1;
							}
							else
							{
								gold = 0;
							}
							return;

						case -7:
							// Both flags are cleared below, so a later -7 press is ignored until
							// one is set again.
							if ((!actionReady) & (!battleActive4))
							{
								return;
							}

							break;

						// Keys not listed return here and never set the action flag.
						default:
							return;
					}

					keyFlags |= 0x10000;
					key2Held = false;
					actionReady = false;
					battleActive4 = false;
				}
				catch (Exception e)
				{
				}
				break;
		}
	}

	protected void keyReleased(int key)
	{
		// Releasing any listed key clears every flag, including a direction still held.
		try
		{
			switch (key)
			{
				case 42:
					keyFlags = 0;
					break;

				case 52:
				case -3:
					keyFlags = 0;
					break;

				case 56:
				case -2:
					keyFlags = 0;
					break;

				case 50:
				case -1:
					keyFlags = 0;
					break;

				case 53:
				case -5:
					keyFlags = 0;
					break;

				case 54:
				case -4:
					keyFlags = 0;
					break;

				case -6:
					keyFlags = 0;
					break;

				case -7:
					keyFlags = 0;
					break;
			}
		}
		catch (Exception e)
		{
		}
	}

	public GameCanvas(midp midlet2)
	{
		midlet = midlet2;

		String debug = midlet.getAppProperty("debug");
		if (debug != null && debug.compareTo("aaa") == 0)
		{
			debugMode = true;
		}

		// Slots 0 and 1 hold the screen size.
		layout[0] = getWidth();
		layout[1] = getHeight();
		overlayImage = Image.createImage(220, 220);
		bannerImage = Image.createImage(220, 220);
		

	}
	public int keyFlags = 0;

	// Returns the tile at the wrapped offset position, or a blocking tile when the step leaves the current zone
	public int resolveTile(int mapX, int mapY, int layerIndex, int dx, int dy)
	{
		int index9 = 0;

		// Adding the length before the modulo keeps negative steps in range, e.g. mapY 0, dy -1
		// and 20 rows gives (-1 + 20) % 20 = 19.
		int resolvedMapY = ((mapY + dy) + mapData2[layerIndex].length) % mapData2[layerIndex].length;
		// The column wraps by the length of the target row, so rows of different lengths each wrap
		// on their own.
		int resolvedMapX = ((mapX + dx) + mapData2[layerIndex][resolvedMapY].length) % mapData2[layerIndex][resolvedMapY].length;

		for (int i = 0; i < escData.length; i++)
		{
			// Only the first zone holding the current position decides; the target may lie in any
			// zone of the same group in column 8, whatever its layer.
			if ((layerIndex == escData[i][4]) & (mapX >= escData[i][0]) & (mapY >= escData[i][1]) & (mapX <= escData[i][2]) & (mapY <= escData[i][3]))
			{
				boolean found = false;

				for (int j = 0; j < escData.length; j++)
				{
					if ((escData[j][8] == escData[i][8]) & (resolvedMapX >= escData[j][0]) & (resolvedMapY >= escData[j][1]) & (resolvedMapX <= escData[j][2]) & (resolvedMapY <= escData[j][3]))
					{
						found = true;
						break;
					}
				}

				if (!(found))
				{
				}
				else
				{ 
					break;
				}

				if (layerIndex == 4)
				{
					index9 = 149;
				}
				else
				{ 
					index9 = 155;
				}

				return index9;
			}
		}

		index9 = mapData2[layerIndex][resolvedMapY][resolvedMapX];
		return index9;
	}

	public Image loadImage(String filename)
	{
		try
		{
			return Image.createImage(filename);
		}
		catch (Exception e)
		{
			// A missing or unreadable resource yields null instead of an exception.
			return null;
		}
	}

	public void drawImageFile(Graphics g, String filename, int x, int y)
	{
		Image img = loadImage(filename);
		// Anchor 20 is TOP (16) | LEFT (4).
		g.drawImage(img, x, y, 20);
		img = null;
	}

}
