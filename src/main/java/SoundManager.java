public final class SoundManager
{
	private SoundManager()
	{
	}

	private static int[] soundIds;
	private static SoundPlayer[] players;

	static
	{
		soundIds = new int[7];
		players = new SoundPlayer[7];
	}

	public static final synchronized void initSounds()
	{
		// Slot i maps to sound id i + 1.
		soundIds[0] = 1;
		soundIds[1] = 2;
		soundIds[2] = 3;
		soundIds[3] = 4;
		soundIds[4] = 5;
		soundIds[5] = 6;
		soundIds[6] = 7;

		try
		{
			SoundPlayer.init();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the current player with one for the given sound and starts it.
	 * @param soundId index into the sound table
	 * @param loops loop count for the new player
	 */
	public static void playSound( int soundId, int loops )
	{
		try
		{
			// Sound plays only while GameScreen.soundOn is true; otherwise the call does nothing.
			if ( GameScreen.soundOn )
			{
				try
				{
					// On the first call players[0] is null; the exception is swallowed, and a new
					// player is still created.
					players[ 0 ].stop();
					players[ 0 ].release();
					SoundPlayer.releaseAll();
				}
				catch ( Exception e )
				{
				}

				players[ 0 ] = SoundPlayer.create( soundIds[ soundId ] );
				players[ 0 ].setLoops( loops );

				try
				{
					players[ 0 ].play();
				}
				catch ( Exception e )
				{
				}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	public static void playDefaultSound( int loops )
	{
		playSound( 0, -1 );
	}

	public static void stopSound()
	{
		try
		{
			if ( players[ 0 ] != null )
			{
				players[ 0 ].stop();
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	
	public static void releaseSound()
	{
		try
		{
			if ( players[ 0 ] != null )
			{
				players[ 0 ].stop();
				players[ 0 ].release();
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

}
