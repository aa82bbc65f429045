/*
 * Serializes GameScreen's language code, two flags and per-game counts, score tables and player
 * names into one byte record named "RMS" through SpriteSheet, and loadPreferences reads them back.
 * The write order in savePreferences is the record format, so both methods must keep the same
 * fields, order and counts. saveSlot and readSlot store and fetch a caller's bytes under one of
 * three slot names chosen by index. Failures are swallowed: saving does nothing, loading returns
 * false or null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class PreferenceStore
{
	/**
	 * Slot index 0, 1 or 2 picks the record name; any other index throws inside the try blocks and
	 * is swallowed.
	 */
	private static String[] slotNames = new String[] { "GAME_YATS", "GAME_DADA", "GAME_BAG" };
	
	public static void savePreferences()
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
		try
		{

			out.writeUTF(GameScreen.languageCode);
			out.writeBoolean(GameScreen.soundOn);

			out.writeBoolean(GameScreen.warningShown);

			// Each game writes a boolean, two ints, 5 score ints, 5 UTF names and 4 names of 8
			// ints, giving 157 fixed bytes plus the names' length-prefixed bytes.
			for (int game = 0; game < 3; game++)
			{
				  out.writeBoolean(GameScreen.freshStart[game]);
				  out.writeInt(GameScreen.humanCount[game]);
				  out.writeInt(GameScreen.computerCount[game]);
				  for (int entry = 0; entry < 5; entry++)
				  {
				    	out.writeInt(GameScreen.scoreValues[game][entry]);
				  }
				  for (int entry = 0; entry < 5; entry++)
				  {
				    	out.writeUTF(GameScreen.scoreNames[game][entry]);
				  }
				  for (int player = 0; player < 4; player++)
				  {
					    for (int glyph = 0; glyph < 8; glyph++)
					    {
					      out.writeInt(GameScreen.playerNames[game][player][glyph]);
					    }
				  }
			}

			// Flushing before size and toByteArray ensures both see every written byte.
			out.flush();

			// The store is created only when missing, sized by the first record written to it.
			if (!SpriteSheet.recordStoreExists("RMS"))
            {
                SpriteSheet.createRecordStore("RMS", byteArrayOutputStream.size());
            }
			SpriteSheet.saveRecord("RMS", byteArrayOutputStream.toByteArray());
			
			byteArrayOutputStream.close();
			out.close();			
		}
		catch (Exception e)
		{
			new StringBuffer().append("SavePref\n").append(e.toString());
		}
	}
	
	public static boolean loadPreferences()
	{
		    try
		    {
				byte[] data = SpriteSheet.loadRecord("RMS");
				if (data != null)
				{
				      ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
				      DataInputStream in = new DataInputStream(byteArrayInputStream);
	
				      try
				      {
				    	GameScreen.languageCode = in.readUTF();
				        GameScreen.soundOn = in.readBoolean();
	
				        GameScreen.warningShown = in.readBoolean();
	
				        // Counts of 3 games, 5 scores and 4 names of 8 glyphs must match the writer; a short
				        // or altered record fails partway and returns false, leaving some fields
				        // already overwritten.
				        for (int game = 0; game < 3; ++game)
				        {
				          GameScreen.freshStart[game] = in.readBoolean();
				          GameScreen.humanCount[game] = in.readInt();
				          GameScreen.computerCount[game] = in.readInt();
				          for (int entry = 0; entry < 5; ++entry)
				          {
				        	  GameScreen.scoreValues[game][entry] = in.readInt();
				          }
				          for (int entry = 0; entry < 5; ++entry)
				          {
				        	  GameScreen.scoreNames[game][entry] = in.readUTF();
				          }
				          for (int player = 0; player < 4; ++player)
				          {
				            for (int glyph = 0; glyph < 8; ++glyph)
				            {
				            	GameScreen.playerNames[game][player][glyph] = in.readInt();
				            }
				          }
				        }
				      }
				      catch (Exception e)
				      {
				        return false;
				      }
	
				      byteArrayInputStream.close();
				      in.close();
	
				      // Reaching here means every field was read in full.
				      return true;
				}else
					return false;
		    }
		    catch (Exception e) {
		      return false;
		    }
	}
	
	public static void saveSlot(ByteArrayOutputStream buffer, int index)
	  {
	    try
	    {
	      if (!SpriteSheet.recordStoreExists(slotNames[index]))
	      {
	        SpriteSheet.createRecordStore(slotNames[index], buffer.size());
	      }
	      // The caller's buffer is closed after saving; if the name lookup or a store call throws,
	      // the save is skipped silently.
	      SpriteSheet.saveRecord(slotNames[index], buffer.toByteArray());
	      buffer.close();
	    }
	    catch (Exception e)
	    {
	    }
	  }
	  
		static byte[] readSlot(int index)
		  {
		    try
		    {
		      return SpriteSheet.loadRecord(slotNames[index]);
		    }
		    catch (Exception e) {
		    }
		    // Null is returned when the index is out of range or the load throws.
		    return null;
		  }
}
