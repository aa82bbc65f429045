/*
 * Draws a bordered panel from tiled edge, corner and fill images, then lays out, scrolls and clips
 * the wrapped text of GameScreen.textFont inside it. setCenteredPosition and setContentSize read
 * border widths from images, so images must be filled first. paint stores the inner rectangle in
 * the clip fields and uses it as the text area, while scroll state lives on the shared font and
 * carries over between frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameWidget
{
	/**
	 * Roles follow paint: 0 and 4 tile the top and bottom edges, 6 and 2 the left and right, 1, 3,
	 * 5 and 7 are corners, 8 is the fill tile and 10 holds two stacked arrows.
	 */
	Image[] images;
	private int originX;
	private int originY;
	private int width;
	private int height;
	boolean visible;
	/**
	 * Inner rectangle inside the borders, recomputed on each visible paint and used as the text
	 * area; it holds zeros until the first paint.
	 */
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

	public static Image translucentCopy( Image image, int alpha )
	{
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[ width * height ];
		image.getRGB( pixels, 0, width, 0, 0, width, height );
		for ( int idx = 0; idx < pixels.length; idx++ )
		{
			// Keeps each pixel's RGB and sets its alpha byte to alpha, so fully transparent pixels
			// also come out at that alpha.
			pixels[ idx ] = ( pixels[ idx ] & 0xFFFFFF ) | ( alpha << 24 );
		}
		return Image.createRGBImage( pixels, width, height, true );
	}

	public final void setCenteredPosition( int contentX, int y )
	{
		// Moves the origin left by half the border width, so a contentX of 100 with borders of 8
		// and 8 gives originX 92.
		originX = contentX - borderWidth() / 2;
		originY = y;
	}

	public final void setContentSize( int contentWidth, int height )
	{
		// The frame width is the content width plus both side borders, so a content width of 80 with borders of 8
		// and 8 gives 96.
		width = contentWidth + borderWidth();
		this.height = height;
	}

	private int borderWidth()
	{
		return GameUtils.imageWidth( images[ 6 ] ) + GameUtils.imageWidth( images[ 2 ] );
	}

	public final void paint( Graphics graphics, boolean drawText, boolean drawOkPrompt )
	{
		int textWidth;
		int textTop;
		int textLeft;
		int lineHeight;
		int scrollRangePixels;
		int pos;
		int y;

		if ( !visible )
		{
			return;
		}
		GameUtils.saveAltClip( graphics );
		
		// Clipping to the inner rectangle keeps fill tiles that overrun the right or bottom from
		// covering the borders.
		graphics.setClip( originX + images[ 6 ].getWidth(), originY + images[ 0 ].getHeight(), width - ( images[ 6 ].getWidth() + images[ 2 ].getWidth() ), height - ( images[ 0 ].getHeight() + images[ 4 ].getHeight() ) );
		
		for ( pos = images[ 6 ].getWidth(); pos < ( width - images[ 2 ].getWidth() ) ; pos += images[ 8 ].getWidth() )
		{
			for ( y = images[ 0 ].getHeight(); y < ( height - images[ 4 ].getHeight() ) ; y += images[ 8 ].getHeight() )
			{
				graphics.drawImage( images[ 8 ], originX + pos, originY + y, 0 );
			}
		}
		
		clipX = originX + images[ 6 ].getWidth();
		clipY = originY + images[ 0 ].getHeight();
		clipWidth = width - ( images[ 6 ].getWidth() + images[ 2 ].getWidth() );
		clipHeight = height - ( images[ 0 ].getHeight() + images[ 4 ].getHeight() );
		
		// The loop runs while pos <= width, so the last top and bottom tile can overshoot; this
		// clip stops it before the right border.
		graphics.setClip( originX, originY, width - images[ 2 ].getWidth(), height );
		
		for ( pos = images[ 6 ].getWidth(); pos <= width ; pos += images[ 4 ].getWidth() )
		{
			graphics.drawImage( images[ 0 ], pos + originX, originY, 0 );
			graphics.drawImage( images[ 4 ], pos + originX, height - images[ 4 ].getHeight() + originY, 0 );
		}

		// This clip keeps left and right edge tiles out of the bottom row; rows run from below the
		// top-left corner to the bottom-left corner.
		graphics.setClip( originX, originY, width, height - images[ 4 ].getHeight() );

		for ( pos = images[ 7 ].getHeight(); pos <= height - images[ 5 ].getHeight(); pos += images[ 2 ].getHeight() )
		{
			graphics.drawImage( images[ 6 ], originX, pos + originY, 0 );
			graphics.drawImage( images[ 2 ], width - images[ 2 ].getWidth() + originX, pos + originY, 0 );
		}
		
		graphics.setClip( originX, originY, width, height );
		
		graphics.drawImage( images[ 1 ], width - images[ 1 ].getWidth() + originX, originY, 0 );
		graphics.drawImage( images[ 3 ], width - images[ 3 ].getWidth() + originX, height - images[ 3 ].getHeight() + originY, 0 );
		graphics.drawImage( images[ 5 ], originX, height - images[ 5 ].getHeight() + originY, 0 );
		graphics.drawImage( images[ 7 ], originX, originY, 0 );
		
		GameUtils.restoreAltClip( graphics );
		
		textWidth = clipWidth;
		textTop = clipY;
		textLeft = clipX;
		BitmapFont bitmapFont = GameScreen.textFont;
		if ( bitmapFont.wrapLines != null )
		{
			int lineCount = bitmapFont.wrapLines.length;
			lineHeight = bitmapFont.lineHeight;
			int totalHeight = lineHeight * lineCount;
			// scrollRangePixels is how far the text can move: with clipHeight 100 and 8 lines of
			// 16 it is 28, while 0 or less means the text fits.
			if ( ( scrollRangePixels = totalHeight - clipHeight ) > 0 )
			{
				if ( GameScreen.heldKey == -2 )
				{
					// Speed is 8.8 fixed point; each frame held adds half a pixel per frame; it
					// stops growing once it reaches 1024.
					if ( bitmapFont.scrollSpeed < 1024 )
					{
						bitmapFont.scrollSpeed += 0x80;
					}
				}
				else if ( GameScreen.heldKey == -1 )
				{
					if ( bitmapFont.scrollSpeed > -1024 )
					{
						bitmapFont.scrollSpeed -= 0x80;
					}
				}
				else if ( GameScreen.dragDeltaY != 0 )
				{
					// A drag sets speed to delta times 128, so a 4 pixel drag moves the text 2
					// pixels this frame.
					bitmapFont.scrollSpeed = GameScreen.dragDeltaY << 7;
				}
			}
			else
			{
				// Fitting text is centred vertically: clipHeight 100 with 60 pixels of text moves
				// it down 20.
				textTop += ( clipHeight - totalHeight ) / 2;
				bitmapFont.scrollSpeed = bitmapFont.scrollOffset = 0;
			}
			if ( scrollRangePixels > 0 )
			{
				// scroll speed is fixed point (8 fractional bits) and decays toward zero
				bitmapFont.scrollOffset += bitmapFont.scrollSpeed >> 8;
				// Decay of 64 is a quarter pixel per frame, so speed 512 stops after 8 frames; a
				// held key adds 128 and loses 64, netting 64.
				if ( bitmapFont.scrollSpeed > 0 )
				{
					bitmapFont.scrollSpeed -= 64;
				}
				else if ( bitmapFont.scrollSpeed < 0 )
				{
					bitmapFont.scrollSpeed += 64;
				}
				else
				{
					bitmapFont.scrollSpeed = 0;
				}
				if ( bitmapFont.scrollOffset < 0 )
				{
					bitmapFont.scrollOffset = 0;
					bitmapFont.scrollSpeed = 0;
				}
				else if ( bitmapFont.scrollOffset > scrollRangePixels )
				{
					bitmapFont.scrollOffset = scrollRangePixels;
					bitmapFont.scrollSpeed = 0;
				}
				// Arrows are drawn on GameScreen.textFrame: only down at the top, only up at the
				// bottom, both in between.
				if ( bitmapFont.scrollOffset == 0 )
				{
					GameScreen.textFrame.paintScrollArrows( graphics, false, true );
				}
				else if ( bitmapFont.scrollOffset > 0 && bitmapFont.scrollOffset < scrollRangePixels )
				{
					GameScreen.textFrame.paintScrollArrows( graphics, true, true );
				}
				else
				{
					GameScreen.textFrame.paintScrollArrows( graphics, true, false );
				}
			}
			GameUtils.saveAltClip( graphics );
			GameUtils.setClipRect( graphics, textLeft, clipY, textWidth, clipHeight );
			for ( int line = 0; line < lineCount; ++line )
			{
				// A line is drawn only if some part of it lies inside the inner area after the
				// scroll offset is applied.
				if ( ( y = textTop + line * lineHeight - bitmapFont.scrollOffset ) > textTop - lineHeight && y < textTop + clipHeight )
				{
					bitmapFont.drawCharsCentered( graphics, bitmapFont.wrapLines[ line ], textLeft, y, textWidth, false );
				}
			}
			GameUtils.restoreAltClip( graphics );
		}
		if ( drawOkPrompt )
		{
			int textY = originY + height - 1 - GameScreen.textFont.lineHeight;
			bitmapFont = GameScreen.textFont;
			// blinking is set only for this one draw and cleared right after it.
			bitmapFont.blinking = true;
			bitmapFont.drawStringById(graphics,
					33,
					0, 
					textY,
					GameScreen.SCREEN_WIDTH, 
					GameScreen.SCREEN_HEIGHT, 
					true);
			bitmapFont.blinking = false;
			// keepPressedKey is cleared on every prompt paint and set again only when a double tap
			// lands inside the prompt's bounds, which also sets pressedKey to -5.
			GameScreen.keepPressedKey = false;
			
			if ( GameUtils.isPointerIn( 
					bitmapFont.textX, 
					bitmapFont.textX + bitmapFont.boundWidth, 
					bitmapFont.textY, 
					bitmapFont.textY + bitmapFont.boundHeight ) 
					&& GameScreen.consumeDoubleTap() )
			{
				GameScreen.pressedKey = -5;
				GameScreen.keepPressedKey = true;
			}
		}
	}

	private void paintScrollArrows( Graphics graphics, boolean up, boolean down )
	{
		if ( !visible )
		{
			return;
		}
		if ( images == null )
		{
			return;
		}
		// Each arrow is half the sheet's height; the up arrow comes from the top half and the down
		// arrow from the bottom half.
		int iconWidth = GameUtils.imageWidth( images[ 10 ] );
		int iconHeight = GameUtils.imageHeight( images[ 10 ] ) / 2;
		int iconX = originX + width - GameUtils.imageWidth( images[ 3 ]  ) - iconWidth;

		int arrowUpY;
		int arrowDownY;
		
		// Centres the pair in the bottom border strip: a strip of 20 with icons of 6 puts the up
		// arrow 4 pixels into it.
		arrowUpY = originY + height - images[ 4 ].getHeight() + ( images[ 4 ].getHeight() - ( iconHeight * 2 ) ) / 2;
		arrowDownY = arrowUpY + iconHeight;
		
		if ( up )
		{
			GameUtils.drawImageRegion( graphics, images[ 10 ], iconX, arrowUpY, 0, 0, iconWidth, iconHeight );
		}
		if ( down )
		{
			GameUtils.drawImageRegion( graphics, images[ 10 ], iconX, arrowDownY, 0, iconHeight, iconWidth, iconHeight );
		}
	}

}
