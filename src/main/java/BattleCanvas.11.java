import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas implements Runnable {
    private Sound[] sounds = new Sound[4];
    private static final byte[] soundSizes = new byte[]{(byte) 75, (byte) 18, (byte) 50, (byte) 90};
    private static final int[] backgroundColors = new int[]{16763955, 4987648, 9786368, 12288000};
    private static final int[] bossPaletteB = new int[]{11599871, 0, 21612, 41635};
    private static final int[] palette = new int[]{4496631, 155065, 198849};
    private static final int[] buttonColors = new int[]{15883520, 11348225, 8598016};
    private static final int[] highlightColors = new int[]{15128942, 12559902, 7102722};
    private static final int[] frameColors = new int[]{7566294, 5395092};
    private static final int[] borderColors = new int[]{5749859, 2318350};
    private static final int[] knifemanPaletteA = new int[]{16609808, 12333312, 5177344};
    private static final int[] accentColors = new int[]{5084156, 1529805, 10063};
    private static final int[] bannerColors = new int[]{15128942, 12559902, 7102722};
    private static final int[] cursorColors = new int[]{13990881, 9976984, 4991052};
    private Image[] frames = new Image[7];
    private Image[] icons = new Image[2];
    private Image spriteSheet;
    private Image gameImageB;
    private Image[] frameImages = new Image[13];
    private Image[] buttonImages = new Image[3];
    private Image[] arrowImages = new Image[2];
    private Image backgroundImage;
    private Image[] characterImages = new Image[5];
    private Image[] enemyImages = new Image[5];
    private Image[] archerImages = new Image[5];
    private int scrollX;
    private int gameState = 0;
    private int stage = 0;
    private byte animFrame = 0;
    private byte[] mapData = null;
    private int[] actorState = new int[40];

    /**
     * Decodes the five records of one character sheet (or fewer for boss and stage sheets) into
     * the matching image array. Any exception ends loading silently, leaving the remaining slots
     * as they were.
     */
    private void loadImages(int imageSet, int variant, int index) {
        InputStream inStream = null;
         byte[] header = new byte[5];
        try {
            switch(imageSet){
              case 0:
                 inStream = this.getClass().getResourceAsStream("/image_pikeman.dat");
                 for(int i = 0;i < 5; i++){
                     inStream.read(header);
                     // Each record is a 5-byte ASCII decimal length followed by that many image
                     // bytes, so a header of "01234" sizes the buffer at 1234 bytes.
                     byte[] buffer = new byte[Integer.parseInt(new String(header))];
                     inStream.read(buffer);
                     // Variant picks plain decoding or which color arrays go to
                     // createRecoloredImage. A variant with no branch leaves the slot unchanged.
                     if(variant == 0){
                         enemyImages[i] = createRecoloredImage(buffer, buffer.length, palette, buttonColors);
                     }else if (variant == 1){
                         enemyImages[i] = Image.createImage(buffer, 0, buffer.length);
                     }else if (variant == 2){
                         enemyImages[i] = createRecoloredImage(buffer, buffer.length, palette, highlightColors);
                     }
                     // Every loaded item bumps animFrame and repaints, so the loading display
                     // advances once per record. The 50 ms sleep gives the paint a chance to run
                     // between records.
                     animFrame++;
                     Thread.sleep(50);
                     repaint();

                 }
                 break;
              case 1:
                 inStream = this.getClass().getResourceAsStream("/image_hammerman.dat");
                 for(int i = 0;i < 5; i++){
                     inStream.read(header);
                     byte[] buffer = new byte[Integer.parseInt(new String(header))];
                     inStream.read(buffer);
                     if (variant == 0){
                         characterImages[i] = Image.createImage(buffer,0,buffer.length);
                     }else if(variant == 1){
                         characterImages[i] = createRecoloredImage(buffer,buffer.length, frameColors, borderColors);
                     }
                     animFrame++;
                     Thread.sleep(50);
                     repaint();
                 }
                 break;
              case 2:
                 inStream = this.getClass().getResourceAsStream("/image_knifeman.dat");
                 for(int i = 0; i < 5; i++){
                     inStream.read(header);
                     byte[] buffer = new byte[Integer.parseInt(new String(header))];
                     inStream.read(buffer);
                     if(variant == 0){
                         archerImages[i] = Image.createImage(buffer, 0, buffer.length);
                     }else if(variant == 1){
                         archerImages[i] = createRecoloredImage(buffer, buffer.length, knifemanPaletteA, accentColors);
                     }else if(variant == 2){
                         archerImages[i] = createRecoloredImage(buffer, buffer.length, knifemanPaletteA, bannerColors);
                     }else if (variant == 3){
                         archerImages[i] = createRecoloredImage(buffer, buffer.length, knifemanPaletteA, cursorColors);
                     }

                     animFrame++;
                     Thread.sleep(50);
                     repaint();
                 }
                 break;
              case 3:
                 inStream = this.getClass().getResourceAsStream("/image_boss.dat");
                 // The boss file holds two records. The first goes to arrowImages[index], so index
                 // must be 0 or 1. The second is the background.
                 for(int i = 0; i < 2; i++){
                     inStream.read(header);
                     byte[] buffer = new byte[Integer.parseInt(new String(header))];
                     inStream.read(buffer);
                     if(i < 1){
                         if(variant==0){
                             arrowImages[index] = Image.createImage(buffer, 0, buffer.length);
                         }else if(variant == 1){
                             arrowImages[index] = createRecoloredImage(buffer, buffer.length, backgroundColors, bossPaletteB);
                         }
                     }else if(i < 2){
                         backgroundImage = Image.createImage(buffer, 0, buffer.length);
                     }
                     animFrame++;
                     Thread.sleep(50);
                     repaint();
                 }
                 break;
               case 4:
                 // Stages 0 to 3 share one button sheet and later stages share the other.
                 if(stage < 4){
                     inStream = this.getClass().getResourceAsStream("/image_stage1_4.dat");
                 }else{
                     inStream = this.getClass().getResourceAsStream("/image_stage5_6.dat");
                 }
                 for(int i = 0; i < 3; i++){
                     inStream.read(header);
                     byte[] buffer = new byte[Integer.parseInt(new String(header))];
                     inStream.read(buffer);

                     buttonImages[i] = Image.createImage(buffer, 0, buffer.length);
                     animFrame++;
                     Thread.sleep(50);
                     repaint();
                 }
                 break;
            }

            inStream.close();
            System.gc();
        } catch (Exception e) {}

    }

    /**
     * Loads the four tunes, the 13 warrior frames and the game images in that order, counting each
     * into animFrame.
     */
    private void loadAssets()    {
        byte[] header = new byte[5];
        try{
            for(int i = 0;i < 4; i++){
               InputStream inStream = this.getClass().getResourceAsStream("/" + i + ".ott");
                // Tune files carry no length header, so each is read at the fixed size in
                // soundSizes.
                byte[] buffer = new byte[soundSizes[i]];
                inStream.read(buffer, 0, soundSizes[i]);
                inStream.close();
                sounds[i] = new Sound(buffer, 1/*Sound.FORMAT_TONE*/);
                animFrame++;
                Thread.sleep(50);
                repaint();
            }

            System.gc();
            Thread.sleep(50);
            InputStream inStream = this.getClass().getResourceAsStream("/image_warrior.dat");

            for(int i = 0; i < 13; i++){
                inStream.read(header);
                byte[] buffer = new byte[Integer.parseInt(new String(header))];
                inStream.read(buffer);
                frameImages[i] = Image.createImage(buffer,0,buffer.length);
                animFrame++;
                Thread.sleep(50);
                repaint();
            }
            inStream.close();
            System.gc();

            Thread.sleep(50);
            inStream = this.getClass().getResourceAsStream("/image_game.dat");

            // Records 0-6 go to frames, 7-8 to icons, 9 to spriteSheet and 10 to gameImageB.
            for(int i = 0; i < 12; i++){
                inStream.read(header);
                byte[] buffer = new byte[Integer.parseInt(new String(header))];
                inStream.read(buffer);
                if(i < 7){
                    frames[i] = Image.createImage(buffer,0, buffer.length);
                }else if(i < 9){
                    icons[i - 7] = Image.createImage(buffer,0, buffer.length);
                }else if(i < 10){
                     spriteSheet = Image.createImage(buffer,0, buffer.length);
                }else if(i < 11){
                     gameImageB = Image.createImage(buffer,0, buffer.length);
                }

                animFrame++;
                Thread.sleep(50);
                repaint();
            }
            inStream.close();

            System.gc();
            Thread.sleep(50);
        } catch (Exception e) {}

        // This sits outside the try, so the extra stage data loads and the state changes even when
        // asset loading failed part way.
        mapData = loadStageData(1);
        changeState(-1, 3);
    }

    /**
     * A stageData of 0 reads the current stage's file, sized by stage. Any other value reads
     * StageAddData.dat into 138 bytes. For example, stage 2 reads StageData3.dat as 230 bytes.
     */
    private byte[] loadStageData(int stageData) {
         short[] mapDataLengths = new short[]{190,180, 230, 215, 235, 550, 60 + 78};
         byte[] mapData;
         InputStream inStream;
        if (stageData == 0) {
            // In this branch stage must be 0 to 5, since index 6 holds the extra-data length.
            mapData = new byte[mapDataLengths[stage]];
            inStream = this.getClass().getResourceAsStream("/StageData" + (stage + 1) + ".dat");
        } else {
            mapData = new byte[mapDataLengths[6]];
            inStream = this.getClass().getResourceAsStream("/StageAddData.dat");
        }

        try {
            // A short read or an exception returns the array with its unread tail still zero.
            inStream.read(mapData);
            inStream.close();
        } catch (Exception ex) {

        }
        return mapData;
    }
}
