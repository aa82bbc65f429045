import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class PreferenceStore
{
	private static String[] slotNames = new String[] { "GAME_YATS", "GAME_DADA", "GAME_BAG" };
	
	public static void savePreferences()
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
		try
		{

			// Field order here is the record format, and loadPreferences must read the same fields
			// in the same order.
			out.writeUTF(GameScreen.languageCode);
			out.writeBoolean(GameScreen.hintVisible);

			out.writeBoolean(GameScreen.warningShown);

			for (int idx = 0; idx < 3; idx++)
			{
				  out.writeBoolean(GameScreen.levelOpen[idx]);
				  out.writeInt(GameScreen.pieceCount[idx]);
				  out.writeInt(GameScreen.spareCount[idx]);
				  for (int idx2 = 0; idx2 < 5; idx2++)
				  {
				    	out.writeInt(GameScreen.scoreValues[idx][idx2]);
				  }
				  for (int idx2 = 0; idx2 < 5; idx2++)
				  {
				    	out.writeUTF(GameScreen.scoreNames[idx][idx2]);
				  }
				  for (int idx2 = 0; idx2 < 4; idx2++)
				  {
					    for (int idx3 = 0; idx3 < 8; idx3++)
					    {
					      out.writeInt(GameScreen.itemTable[idx][idx2][idx3]);
					    }
				  }
			}

			out.flush();

			// The store is created once, sized to this first payload.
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
				// A missing record returns false, and the current settings are left untouched.
				if (data != null)
				{
				      ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
				      DataInputStream in = new DataInputStream(byteArrayInputStream);
	
				      try
				      {
				    	GameScreen.languageCode = in.readUTF();
				        GameScreen.hintVisible = in.readBoolean();
	
				        GameScreen.warningShown = in.readBoolean();
	
				        // Counts of 3 slots, 5 scores and 4x8 items must match the writer; a short
				        // or altered record fails partway and returns false, leaving some fields
				        // already overwritten.
				        for (int idx1 = 0; idx1 < 3; ++idx1)
				        {
				          GameScreen.levelOpen[idx1] = in.readBoolean();
				          GameScreen.pieceCount[idx1] = in.readInt();
				          GameScreen.spareCount[idx1] = in.readInt();
				          for (int idx2 = 0; idx2 < 5; ++idx2)
				          {
				        	  GameScreen.scoreValues[idx1][idx2] = in.readInt();
				          }
				          for (int idx2 = 0; idx2 < 5; ++idx2)
				          {
				        	  GameScreen.scoreNames[idx1][idx2] = in.readUTF();
				          }
				          for (int idx2 = 0; idx2 < 4; ++idx2)
				          {
				            for (int idx3 = 0; idx3 < 8; ++idx3)
				            {
				            	GameScreen.itemTable[idx1][idx2][idx3] = in.readInt();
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
	      // index must be 0 to 2; any other index, or a storage failure, is silently ignored.
	      if (!SpriteSheet.recordStoreExists(slotNames[index]))
	      {
	        SpriteSheet.createRecordStore(slotNames[index], buffer.size());
	      }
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
		      // Returns null when the slot cannot be read.
		      return SpriteSheet.loadRecord(slotNames[index]);
		    }
		    catch (Exception e) {
		    }
		    return null;
		  }
}
