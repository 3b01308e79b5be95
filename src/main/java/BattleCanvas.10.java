import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

// BattleCanvas - Main game canvas
public class BattleCanvas extends FullCanvas implements Runnable
{
    // Sound resources
    private Sound[] sounds = new Sound[4];

    /** Kill targets per stage and section */
    private final static byte enemyNums[][] = {
        { 4, 8, 10, 5, 8 },
        { 4, 6, 6, 10, 4 },
        { 5, 10, 8, 5, 5, 12 },
        { 5, 10, 10, 8, 0, 4 },
        { 6, 7, 8, 0, 12, 3, 0, 15 },
        { 3, 8, 4, 6, 8, 4, 7, 5, 5, 5, 6 }
    };

    /** Experience gained per enemy type */
    private final static byte times[] = { 3, 5, 10, 15, 15, 20, 25, 15, 20, 25, 30, 50, 100 };

    /** Experience needed for each level */
    private final static short levelExps[] = {
        100, 200, 350, 550, 800, 1100, 1450, 1850, 2300
    };

    // Random number generator
    private Random myRand_obj = new Random( System.currentTimeMillis() );

    // Images
    private Image backImage;
    private Image[] buttonImages = new Image[3];
    private Image[] arrowImages = new Image[2];
    private Image backgroundImage;
    private Image[] knightImages = new Image[5];
    private Image[] monsterImages = new Image[5];
    private Image[] archerImages = new Image[5];

    /** State, previous state */
    private int state;
    private int prevState;
    private int delayTicks;
    private int frame;
    private int battleOffset = 0;
    private int accu = 0;
    private int stage = 0;
    private int battleResult = 0;
    private int selectedSlot = -1;
    /** Is Mission Completed flag */
    private boolean isMissionCompleted = false;
    private byte startMenuPos = 0;
    private byte curSubTeamSkill = 0;
    private byte cursorDirection = 0;

    /** Play sound timer */
    private byte playSoundTimer = 0;

    /** Cur playing sound channel */
    private byte curPlayingSoundChannel = -1;

    private int[] attemptCounts = new int[2];
    private int[] optionValues = new int[3];
    private int[] eventData = new int[3];
    /** Level, experience, experience needed, points */
    private int[] playerStats = new int[4];
    private int[] timeOffsets = new int[10];
    private int[] comboStats = new int[5];
    private int[] skillPoints = new int[8];
    private int[] itemNums = new int[11];
    private int[] HP = new int[2];

    /** Kill target */
    private int enemyNum;
    /** Score counters and their split digits */
    private int[] levels = new int[12];

    /** Buffer */
    private int[] buff = new int[32];

    // Actor slots
    private int[] actorTypes = new int[40];
    private int[] actorX = new int[40];
    private int[] actorY = new int[40];
    private int[] actorState = new int[40];
    private int[] actorTimer = new int[40];
    private int[] actorFrame = new int[40];
    private int[] actorDirection = new int[40];
    private int[] actorMeet1 = new int[40];
    private int[] actorHits = new int[40];
    private int[] actorDelay = new int[40];
    private int[] actorHealth = new int[40];

    private long[] crcTable = new long[256];

    /** Sound switch */
    private boolean isSoundSwitchOn = true;
    private boolean isSound2Play = true;
    private boolean keyEnabled = true;

    private String messageText = "";
    private String inputText = "";
    private byte mode = 1;
    private byte subMode = 6;

    /** Milli time */
    protected long startTime = 0L;

    // Count a defeated enemy and award experience
    private void updateHuabanStrength( int index )
    {

        // While actor 0 is in state 82, nothing is counted or awarded.
        if ( actorState[ 0 ] != 82 )
        {
            // Only types 31 to 43 count toward the kill target and the score. Types 20 and 21 give
            // experience without counting.
            if ( ( actorTypes[ index ] >= 31 ) && ( actorTypes[ index ] <= 43 ) )
            {
                enemyNum++;
                levels[2]++;
                // The score is kept as three base-1000 counters that carry upward. For example,
                // 0/999/999 plus one kill gives 1/0/0.
                if ( levels[2] > 999 )
                {
                    levels[2] = 0;
                    levels[1]++;
                    if ( levels[1] > 999 )
                    {
                        levels[1] = 0;
                        levels[0]++;
                    }
                }

            }

            // enemyNums is indexed by stage and section, so battleResult must stay within that
            // stage's row.
            if ( enemyNum == enemyNums[ this.stage ][ battleResult ] )
            {
                if ( delayTicks == 10 )
                {

                    if (stage%2==0 && battleResult == breakpoints[stage][0] )
                        isMissionCompleted=true;
                    else
                    if (stage==5 && (battleResult==2 || battleResult==5) ) {}
                    else
                    if ( battleResult < breakpoints[ stage ][0] )
                    {
                        battleResult++;
                        spawnStageEvents();
                    }
                }
                else
                    isMissionCompleted=true;
            }

            byte i=0;
            if (delayTicks == 10 )
            {
                switch (stage)
                {
                    case 0:
                        i=0;
                        break;
                    case 1:
                        i=1;
                        break;
                    case 2:
                        i=2;
                        break;
                    case 3:
                        i=3;
                        break;
                    case 4:
                        i=4;
                        break;
                    case 5:
                        i=5;
                        break;

                }
            }

            byte gain = 0;
            // Types 20 and 21 map to times[11..12], 31 to 34 to times[0..3], 35 to 37 to
            // times[4..6], and 40 to 43 to times[7..10]. Types 38 and 39 count as kills but give
            // no experience.
            switch ( actorTypes[ index ] )
            {
                case 20:
                case 21:
                    gain = times[ 11 + actorTypes[ index ] - 20 ];
                    break;

                case 31:
                case 32:
                case 33:
                case 34:
                    gain = times[ actorTypes[ index ] - 31 ];
                    break;

                case 35:
                case 36:
                case 37:
                    gain = times[ 4 + actorTypes[ index ] - 35 ];
                    break;

                case 40:
                case 41:
                case 42:
                case 43:
                    gain = times[ 7 + actorTypes[ index ] - 40 ];
                    break;

                default:
                    gain = 0;
                    break;
            }
            playerStats[ 1 ] += gain;

            // At most one level is gained per kill, and surplus experience carries over. For
            // example, needing 100 with 90 and gaining 15 leaves 5 at the next level.
            if ( playerStats[ 2 ] <= playerStats[ 1 ] )
            {
                playSoundTimer=5;

                // Level up: refill health and the second gauge
                actorHealth[0] = comboStats[0];
                comboStats[1] = comboStats[2];
                playerStats[ 1 ] = playerStats[ 1 ] - playerStats[ 2 ];

                // Set level up event
                eventData[0] = 20;
                eventData[1] = actorX[ 0 ];
                eventData[2] = actorY[ 0 ];

                // Sum skill points
                skillPoints[7] = 1;
                skillPoints[6] = 0;
                for ( skillPoints[7] = 1; skillPoints[7] < 8; skillPoints[7]++ )
                    skillPoints[6] += skillPoints[ skillPoints[7] ];

                // At level 9 the level stops rising and experience is reset to 0. setupLevel then
                // asks for 9999.
                if ( playerStats[0] < 9)
                {
                    playerStats[0]++;
                    setupLevel();
                } else playerStats[ 1 ] = 0;

                // Points go up by the new level, up to 4, and by 5 from level 5 on. They are only
                // added while below 99, so they can end a little above it.
                if ( playerStats[ 3 ] < 99 )
                {
                    if ( playerStats[ 0 ] < 5 )
                        playerStats[ 3 ] +=  playerStats[0];
                    else
                        playerStats[ 3 ] += 5;
                }

                if ( playerStats[ 1 ] < 0 )
                    playerStats[ 1 ] = 0;

                System.gc(); // Garbage collection
                return;
            }
        }
    }

    // Start state
    private void chooseStartState()
    {
        selectedSlot = -1 ;

        if ( selectedSlot > -1 )
        {
            actorState[ 0 ] = 13;
            actorTimer[ 0 ] = 4;
            return;
        }
        actorState[ 0 ] = 12;
        actorTimer[ 0 ] = 4;
    }

    // Check team action
    private void advanceBattleState()
    {
        // The previous state is kept so state 24 can return to it.
        if ( ( actorState[ 0 ] == 20 ) && ( ( state == 13 ) || ( skillPoints[ 4 ] > 0 ) ) )
        {
            actorState[ 0 ] = 21;
            actorHits[ 0 ] = 4;

            areaAttackPlayer();

            prevState = state;
            state = 24;
            return;
        }
        // This check must come before the generic one, or state 51 would restart as 51 instead of
        // moving on to 52.
        if ( ( actorState[ 0 ] == 51 ) && ( actorTimer[ 0 ] < 3 ) )
        {
            actorTimer[ 0 ] = 4;
            actorFrame[ 0 ] = 11;
            actorState[ 0 ] = 52;
            return;
        }
        if ( actorTimer[ 0 ] < 3 )
        {
            actorTimer[ 0 ] = 4;
            actorFrame[ 0 ] = 8;
            actorHits[0]=1;
            actorState[ 0 ] = 51;
        }
    }

    // Start event action
    private void startEntityAction( int actionCode, int x, int y, int direction )
    {
        int i = 0;
        int j = 0;
        if ( actionCode == 20 )
        {
            i = 37;
            j = 5;
        } else if ( actionCode == 21 )
        {
            i = 38;
            j = 6;
        }

        // A slot already holding that type is left alone, so repeated triggers do not restart it.
        if ( actorTypes[i ] != j)
        {
            actorTypes[i] = j;
            actorState[ i ] = 110;
            actorTimer[ i ] = 50;
            actorX[ i ] = x;
            actorY[ i ] = y;
            actorDirection[ i ] = direction;
            actorDelay[ i ] = 0;
            actorMeet1[ i ] = direction;
            actorHits[ i ] = 0;
            actorHealth[i]=0;
            // Slots 37 and 38 map to HP[0] and HP[1]. The sign follows the direction, -30 for
            // direction 2.
            if (actorMeet1[i]== 2)
                HP[i-37]=-30;
            else HP[i-37]=30;

        }
    }

    private void faceTarget( int index )
    {

        actorState[ index ] = 12;
        // The actor gets direction 2 when it is to the right of actor 0, and 1 when it is to the
        // left or level with it.
        if ( ( actorX[ index ] - actorX[ 0 ] ) > 0 )
        {
            actorMeet1[ index ] = 2;
            actorDirection [ index ] = 2;

        }
        else
        {
            actorMeet1[ index ] = 1;
            actorDirection [ index ] = 1;

        }
        actorTimer[ index ] = 10;
    }

    // Get team 0 positional relationship
    private int getRelativeZone( int index )
    {
        int i=0,j=0;

        if ( actorX[ index ] < ( actorX[ 0 ] - 30 ) ) i = 0;
        else
            if ( actorX[ index ] > ( actorX[ 0 ] + 30 ) ) i = 2;
            else i = 1;

        if ( actorY[ index ] < ( actorY[ 0 ] - 8 ) ) j = 0;
        else
            if ( actorY[ index ] > ( actorY[ 0 ] + 8 ) ) j = 2;
            else j = 1;
        // This returns a 3x3 zone, column plus 3 times row, around actor 0 with bands of ±30 in x
        // and ±8 in y. The bounds are inclusive, so 4 is the centre. For example, left and below
        // gives 6.
        return i + ( j * 3 );
    }

    // Split score numbers
    private void splitScoreDigits()
    {
        for ( byte i=0;i<3 ; i++)
        {
            // Each counter, at most 999, is split into hundreds, tens and units. For example,
            // levels[1] = 472 gives levels[6..8] = 4, 7, 2.
            levels[ ( i * 3 ) + 5 ] = levels[i] % 10;
            levels[ ( i * 3 ) + 4 ] = ( levels[i] / 10 ) % 10;
            levels[ ( i * 3 ) + 3 ] = levels[i] / 100;
        }
    }

    // Recalc individual states
    private void recalcStats()
    {
        itemNums[ 10 ] = 0;

        itemNums[ 3 ] = skillPoints[ 3 ] * 50 + 80;
        itemNums[ 4 ] = skillPoints[ 4 ] * 50 + 80;
        itemNums[ 5 ] = skillPoints[ 5 ] * 50 + 50;
        itemNums[ 6 ] = ( ( skillPoints[ 4 ] * 15 ) + 30 ) / 2;
        itemNums[ 7 ] = skillPoints[ 5 ] * 25 + 35;

        itemNums[ 8 ] = ( playerStats[0] << 1 ) + 10;
        itemNums[ 9 ] = itemNums[4] / 2;

        // With all skills at 0, level 1 and no attempts: items 3, 4 and 5 are 80, 80 and 50, item
        // 8 is 12, and the total is 200 + 42 + 12 = 254.
        itemNums[ 10 ] = 200 + ( ( itemNums[3] + itemNums[4]
            + itemNums[5] ) / 5 ) + itemNums[8] + attemptCounts[1] * 100;

        // Sum skill points
        skillPoints[ 7 ] = 1;
        skillPoints[ 6 ] = 0;
        for ( skillPoints[ 7 ] = 1; skillPoints[ 7 ] < 8; skillPoints[7]++ )
            skillPoints[ 6 ] += skillPoints[ skillPoints[ 7 ] ];
    }

    // Init level
    private void setupLevel()
    {
        // After a level-up, level n needs levelExps[n - 1]. For example, level 2 needs 200.
        if ( playerStats[ 0 ] < 9 )
            playerStats[ 2 ] = levelExps[ playerStats[0] - 1 ] ;
        else
            playerStats[ 2 ] = 9999;

        // Each point in skill 1 adds 200 to the health maximum. For example, 2 points give 1400.
        comboStats[0] = 1000 + ( skillPoints[ 1 ] * 200 );

        comboStats[2] = 1000 + ( skillPoints[ 2 ] * 200 );
        recalcStats();
    }

    // Cancel selection
    private void cancelSelection()
    {
        if ( selectedSlot > -1 )
        {
            actorState[ selectedSlot] = 0x0A;
            actorTimer[ selectedSlot] = 0;
            actorDelay[ selectedSlot] = 0;
            selectedSlot = -1;
        }
    }

    // Retrieve saved data
    private void loadProgress() {
        int i;
        RecordStore rs=null;
        // The record holds 32 ints of 4 bytes each, which is 128 bytes. Slot n lives at byte n *
        // 4.
        byte rec[]=new byte[ 128 ];
        boolean rec_flag = false;

        try {
            // When the store is missing, it is created with one zero-filled record, and
            // resetProgress then writes the defaults into it. rec_flag stays false, so the restore
            // below is skipped.
            rs = RecordStore.openRecordStore( "dynastywarrior", false );
            rec_flag = true;
        } catch ( RecordStoreNotFoundException ex ) {
            try {
                rs = RecordStore.openRecordStore( "dynastywarrior", true );
                for ( i = 0; i < 32; i++ )
                    writeInt( i * 4,rec, 0 );
                rs.addRecord( rec, 0, rec.length );

                rs.closeRecordStore();
            } catch ( RecordStoreException ex1 ) {}

            resetProgress();
        } catch ( RecordStoreException ex ) {}

        if ( rec_flag == true ) {
            try {
                // The store holds a single record, and RMS numbers the first added record 1.
                rec = rs.getRecord( 1 );
            } catch ( Exception ex1 ) {}

            // These slot numbers must match saveProgress exactly. Slots 8, 18, 19 and 23 are never
            // restored.
            for ( i = 0; i < 32; i++ )
                buff[ i ] = readInt( i << 2, rec );

            // Restore data
            comboStats[ 1 ] = buff[ 1 ];

            playerStats[ 0 ] = buff[ 2 ];
            playerStats[ 3 ] = buff[ 7 ];
            attemptCounts[ 0 ] = buff[ 3 ];

            levels[0] = buff[ 4 ];
            levels[1] = buff[ 5 ];
            levels[2] = buff[ 6 ];

            for ( i = 11; i < 18; i++ )
                skillPoints[ i - 11 ] = buff[ i ];

            timeOffsets[0] = buff[ 20 ];
            playerStats[ 1 ] = buff[ 21 ];

            enemyNum = buff[ 22 ];


            optionValues[0] = buff[ 9 ];
            optionValues[1] = buff[ 10 ];
            optionValues[2] = buff[ 31 ];


            actorHealth[0] = buff[ 0 ];

            timeOffsets[ 7 ] = buff[ 24 ];
            timeOffsets[ 8 ] = buff[ 25 ];
            i = buff[ 26 ];
            attemptCounts[1]=i;
            // Flags are stored as 1 or 0. Any other stored value reads as false.
            isSoundSwitchOn = false; if ( buff[ 27 ] == 1 ) isSoundSwitchOn = true;
            isSound2Play    = false; if ( buff[ 28 ] == 1 ) isSound2Play    = true;
            keyEnabled     = false; if ( buff[ 29 ] == 1 ) keyEnabled     = true;
            cursorDirection  = ( byte )buff[ 30 ];

            try {rs.closeRecordStore();
            } catch (Exception ex1) {}


        }

    }

    // Reset data
    private void resetProgress() {
        actorHealth[0] = 1000;
        comboStats[0]=1000;

        comboStats[ 1 ] = 1000;
        comboStats[ 2 ] = 1000;

        playerStats[ 0 ] =1;
        attemptCounts[0] = 0;
        attemptCounts[1] = 0;
        stage = 0;
        battleResult= 0;
        levels[0] = 0;
        levels[1] = 0;
        levels[2] = 0;
        for ( int i = 11; i < 18; i++ )
            skillPoints[ i - 11 ] = 0;
        timeOffsets[0] = 0;
        playerStats[ 1 ] = 0;
        playerStats[ 3] = 0;

        // The kill target is the stage's first-section target plus twice attemptCounts[1], capped
        // at a bonus of 10. For example, 3 gives +6 and 7 gives +10.
        enemyNum =  enemyNums[stage][battleResult]+ ((attemptCounts[1]<<1)>10? 10:attemptCounts[1]<<1);

        // Init default values
        optionValues[0] = 5;
        optionValues[1] = 1;
        optionValues[2] = 1;
        timeOffsets[ 7 ] = 0;
        timeOffsets[ 8 ] = 0;
        curSubTeamSkill = 0;
        startMenuPos = 0;
        cursorDirection = 0;
        isSoundSwitchOn = true;
        isSound2Play = true;
        keyEnabled = true;

        saveProgress();
    }

    // Save data
    private void saveProgress() {
        byte[] rec=new byte[ 128 ];
        buff[ 0 ] = actorHealth[ 0 ];
        buff[ 1 ] = comboStats[ 1 ];

        buff[ 2 ] = playerStats[ 0 ];
        buff[ 3 ] = attemptCounts[ 0 ];
        buff[ 4 ] = levels[0];
        buff[ 5 ] = levels[1];
        buff[ 6 ] = levels[2];

        buff[ 7 ] = playerStats[ 3 ];

        buff[ 9 ] = optionValues[ 0];
        buff[ 10 ] = optionValues[ 1];

        for ( int i = 11; i < 18; i++ )
            buff[ i ] = skillPoints[ i - 11 ];
        buff[ 20 ] = timeOffsets[0];
        buff[ 21 ] = playerStats[ 1 ];
        // A negative kill count is stored as 0.
        if (enemyNum<0) enemyNum=0;
        buff[ 22 ]=enemyNum ;
        buff[ 24 ] = timeOffsets[ 7 ];
        buff[ 25 ] = timeOffsets[ 8 ];
        buff[26] = attemptCounts[1];
        buff[27] = 0; if ( isSoundSwitchOn) buff[ 27 ] = 1;
        buff[28] = 0; if ( isSound2Play) buff[ 28 ] = 1;
        buff[29] = 0; if (keyEnabled) buff[ 29 ] = 1;
        buff[30] = cursorDirection;
        buff[ 31 ] = optionValues[ 2 ];

        RecordStore rs= null;
        // Slots not set above, namely 8, 18, 19 and 23, are written with whatever buff last held.
        for ( int i = 0; i < 32; i++ )
                writeInt( i<<2 ,rec, buff[ i ] );
        try
        {

            rs = RecordStore.openRecordStore( "dynastywarrior", false );
            rs.setRecord( 1, rec, 0, rec.length );
            rs.closeRecordStore();
        } catch ( Exception ex ) { }
    }

    // Stop sound
    private void stopSound() {
        try {
            if ( curPlayingSoundChannel != -1 )
                if ( sounds[ curPlayingSoundChannel ] != null )
                {
                    sounds[ curPlayingSoundChannel ].stop();

                }
        } catch ( Exception ex ) {}

        curPlayingSoundChannel = -1;
    }

    // Play sound
    private void playSound( int playChannel ) {
        if ( optionValues[1] == 0 )
            return;

        if ( playChannel<0)
            return;

        // While playSoundTimer is above 0, every sound request is dropped.
        if ( playSoundTimer > 0 )
            return;

        if (sounds[ playChannel] == null ) return;

        stopSound();
        curPlayingSoundChannel = (byte)playChannel;
        try {
            // Channel 3 is given a loop count of 200, and the other channels play once. stopSound
            // first ensures only one channel plays at a time.
            if( playChannel == 3 )
                sounds[ playChannel ].play( 200 );
            else
                sounds[ playChannel ].play( 1);
        } catch ( Exception ex ) {}
    }

    // Vibrate
    private void vibrate( int duration,long vibraPower )
    {
        if ( optionValues[2] == 0 )
            return;

        try {
            DeviceControl.startVibra( duration, vibraPower );
        } catch ( Exception ex ) {}
    }

    // Wrap line
    private byte wrapLines( String s, boolean isNewLine,int maxw )
    {
        byte row=0,maxLine=7,usedLine=0;
        boolean rowEndFlag = false, wordEndFlag = false;
        String srcStr = "", targetStr = "", word = "";
        int num=-1, wordsEnd = -1;
        // State 22 fits 5 lines per page, all other states fit 7.
        if ( state==22 )
            maxLine=5;

        if ( isNewLine )
            srcStr = new StringBuffer().append( "  " ).append( s ).append( " " ).toString();
        else
            srcStr = new StringBuffer().append( s ).append( " " ).toString() ;


        messageText = "";
        do
        {
            // Circle line
            for ( row=0;row<maxLine;row++)
            {

                rowEndFlag = false;
                targetStr = "";
                // Extract words until the line is full or the paragraph ends
                do
                {
                    wordsEnd = num;
                    num++;
                    wordEndFlag = false;
                    // Each word runs up to the next space. The trailing space added above lets the
                    // last word be found. The text must contain "&" as a word, which ends the
                    // paragraph, or indexOf returns -1 and substring throws.
                    word = srcStr.substring( num, num = srcStr.indexOf( 32, num ) );
                    if (  word.equals("&") )
                    {
                        rowEndFlag = true;
                        wordEndFlag = true;
                    }
                    else
                        if ( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ).stringWidth(new StringBuffer().append( targetStr ).append( word ).toString() ) > maxw )
                        {
                            wordEndFlag = true;
                            // A word that does not fit is pushed back so it is read again as the
                            // first word of the next line.
                            num = wordsEnd;
                        }
                        else
                            targetStr = new StringBuffer().append( targetStr ).append( word ).append( " " ).toString();
                } while ( !wordEndFlag );

                if ( targetStr.equals( "" ) == false )
                    usedLine++;

                // Output lines are joined with "&".
                messageText = new StringBuffer().append( messageText ).append( targetStr ).append( "&" ).toString();
                // The text is padded with blank lines up to a multiple of maxLine. For example,
                // with 7 lines per page and 9 used, 2 remain and 5 are added.
                if ( rowEndFlag )
                    // Pad the text to fill the last page
                    for ( byte b = 0;
                        b < ( maxLine - ( usedLine % maxLine ) ); b++ )
                        messageText = new StringBuffer().append( messageText ).append( " &" ).toString();

                if ( rowEndFlag )
                    break;
            }

        }
        while ( !rowEndFlag );

        return usedLine;
    }

    //Randomize
    private int RandomBetween(int lowerbound,int upperbound)
    {
        // The result lies in [lowerbound, upperbound). The bounds must differ, or the modulo
        // divides by zero.
        return Math.abs( myRand_obj.nextInt() ) % (upperbound-lowerbound)+lowerbound;
    }
    // Read
    private int readInt( int offset,byte data[] )
    {
        // This reads a big-endian int. The & 0xFF masks are needed because Java bytes are signed.
        // Without them a byte of 0x80 would extend to 0xFFFFFF80 and overwrite the higher bytes.
        return ( data[ offset + 0 ] & 0xFF ) << 24 | ( data[ offset + 1 ] & 0xFF ) << 16 | ( data[offset + 2] & 0xFF) << 8 | ( data[offset + 3] & 0xFF) << 0;
    }

    // Write
    private void writeInt( int offset,byte data[], int v )
    {
        // This writes a big-endian int at offset to offset + 3, the mirror image of readInt.
        data[ offset + 0 ] = ( byte )( (v >> 24) & 0xFF );
        data[ offset + 1 ] = ( byte )( (v >> 16) & 0xFF );
        data[ offset + 2 ] = ( byte )( (v >> 8 ) & 0xFF );
        data[ offset + 3 ] = ( byte )( (v >> 0 ) & 0xFF );
    }

    // Colors
    private byte getColorComponent( int col, int index )
    {
        switch ( index )
        {
            case 0:
                return ( byte )( ( col & 0xFF0000 ) >> 16 );

            case 1:
                return ( byte )( ( col & 0xFF00 ) >> 8 );

            case 2:
                return ( byte )( col & 0xFF );

            default:
                return 0;
        }
    }

    // Replace colors in the PLTE chunk of an indexed PNG and fix its CRC
    private Image splitForRecolor( byte[] data, int len, int[] origCol, int[] newCol )
    {
        // Byte 25 is the colour-type field of the PNG header, and type 3 means an indexed palette,
        // so any other PNG gives null and is left unchanged.
        if ( data[ 25 ] != 3 ) return null;

        int palSect = 0;
        // This looks for the ASCII chunk type "PLTE" (80, 76, 84, 69), so palSect ends up pointing
        // at the type field, just after the chunk's 4-byte length. The data must contain a PLTE
        // chunk.
        for ( int j = 25; j < data.length; j++ )
            if ( ( data[ j ] == 80 ) && ( data[ j + 1 ] == 76 )
                && ( data[ j + 2 ] == 84 ) && ( data[ j + 3 ] == 69 ) )
            {
                palSect = j;
                break;
            }

        // Only the low byte of the big-endian length is read, so this assumes a palette of under
        // 128 bytes. Adding 4 covers the type field, because a PNG chunk CRC covers the type plus
        // the data but not the length. Example: 16 colours make a length of 48, a size of 52, and
        // the CRC starts at palSect + 52.
        int size = data[ palSect - 1 ] + 4;
        byte[] palBuff = new byte[ size ];
        for ( int j = 0; j < palBuff.length; j++ )
            palBuff[ j ] = data[ palSect + j ];

        // This walks the palette as RGB triples. newCol must run parallel to origCol. The first
        // matching original colour wins.
        for ( int i = palSect + 4; i < palSect + size; i += 3 )
            for ( int j = 0; j < origCol.length; j++ )
                if ( ( data[ i ] == getColorComponent( origCol[j], 0 ) )
                    && ( data[ i + 1 ] == getColorComponent( origCol[j], 1 ) )
                    && ( data[ i + 2 ] == getColorComponent( origCol[j], 2 ) ) )
                {
                    palBuff[ i - palSect + 0 ] = getColorComponent( newCol[j], 0 );
                    palBuff[ i - palSect + 1 ] = getColorComponent( newCol[j], 1 );
                    palBuff[ i - palSect + 2 ] = getColorComponent( newCol[j], 2 );

                    // The caller's byte array is changed in place, not just palBuff.
                    data[ palSect + ( i - palSect + 0 ) ] = getColorComponent( newCol[j], 0 );
                    data[ palSect + ( i - palSect + 1 ) ] = getColorComponent( newCol[j], 1 );
                    data[ palSect + ( i - palSect + 2 ) ] = getColorComponent( newCol[j], 2 );

                    // Ending the inner loop here matters because data has just been rewritten.
                    // Without it, a new colour that equals a later entry in origCol would be
                    // recoloured a second time.
                    j = origCol.length + 1;
                }

        // Checksum
        long v1 = palSect + size;
        // The old chunk CRC would no longer match the edited palette, so it is recomputed over
        // type plus palette and stored big-endian after the chunk data.
        long v2 = computeCrc32( palBuff, palBuff.length );

        data[ (int)v1 + 0 ] = ( byte )( ( v2 & 0xFF000000 ) >> 24 );
        data[ (int)v1 + 1 ] = ( byte )( ( v2 & 0x00FF0000 ) >> 16 );
        data[ (int)v1 + 2 ] = ( byte )( ( v2 & 0x0000FF00 ) >> 8 );
        data[ (int)v1 + 3 ] = ( byte )( ( v2 & 0x000000FF ) );

        sleep(50);

        // Only the first len bytes are decoded, which need not be all of data.
        return Image.createImage( data, 0,len );
    }

    private long computeCrc32( byte[] b, int len )
    {
        long v1 = 0L;

        // The 256-entry table is rebuilt on every call using the reflected CRC-32 polynomial that
        // PNG uses. long keeps the 32-bit value unsigned.
        for ( int i = 0; i < 256; i++ )
        {

            v1 = i;
            for ( int j = 0; j < 8; j++ )
                if ( ( (int)( v1 & 1L ) ) != 0 ) v1 = 0xedb88320L ^ (v1 >> 1);
                else v1 >>= 1;

            crcTable[i] = v1;
        }

        v1 = 0xffffffffL;
        // b[i] is signed, but sign-extended bits only reach above bit 7 and are masked off by &
        // 0xff, so the index always stays in 0 to 255.
        for ( int i = 0; i < len; i++ )
            v1 = crcTable[ (int)( v1 ^ b[i] ) & 0xff ] ^ (v1 >> 8);

        return v1 ^ 0xffffffffL;
    }

    // Count
    protected void markStartTime() {
        startTime = System.currentTimeMillis();
    }

    protected long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

     // Sleep
    private void sleep(int micl) {
        try {
            Thread.sleep(micl);

        } catch ( Exception ex ) {}
    }

    // Release
    private void releaseImages()
    {
        backImage = null;

        for ( byte i=0;i<3;i++)
        buttonImages[i]=null;
             for ( byte i=0;i<5;i++)
             {
        knightImages[i] = null;
        archerImages[i] = null;
        monsterImages[i] = null;
             }
             for ( byte i=0;i<2;i++)
                 arrowImages[i]=null;


        backgroundImage = null;

        System.gc(); // Garbage collection
        sleep(100);
    }

    // Load resources
    private void loadStageResources( int id )
    {
        // All images are dropped before loading, so the old and new sets are never held together.
        releaseImages();

        // Load errors are swallowed. A failure leaves the images null, and in case 2 it also skips
        // the state change.
        try {
            switch ( id )
            {
                case 0:
                    backImage = Image.createImage( "/title.png" );
                    return;

                case 1:
                    loadImages( 0, 0, 0 );
                    return;

                case 2:
                    loadImages( 4, 0, 0 );

                    switch ( stage )
                    {
                        case 0:
                            loadImages( 0, 0, 0 );
                            loadImages( 2, 0, 0 );
                            break;

                        case 1:
                            loadImages( 1, 0, 0 );
                            loadImages( 3, 0, 0 );
                            break;

                        case 2:
                            loadImages( 0, 1, 0 );
                            loadImages( 2, 0, 0 );
                            break;

                        case 3:
                            loadImages( 1, 1, 0 );
                            loadImages( 2, 1, 0 );
                            loadImages( 3, 1, 1 );
                            break;

                        case 4:
                            loadImages( 0, 2, 0 );
                            loadImages( 2, 2, 0 );
                            break;

                        case 5:
                            loadImages( 2, 3, 0 );
                            loadImages( 3, 0, 0 );
                            loadImages( 3, 1, 1 );
                            break;

                        default:
                            break;
                    }
                    // Clear memory
                    System.gc();
                    sleep(100);

                    changeState( -1, 22 );
                    break;

                default:
                    break;
            }
        } catch ( Exception ex ) {}
    }
}
