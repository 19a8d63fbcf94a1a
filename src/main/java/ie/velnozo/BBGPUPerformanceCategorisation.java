/*
 * Maps a GPU renderer name string to a coarse Low, Medium or High performance tier. Four vendor
 * categorisers, one per enum constant of CategorisePerformance, each run a regular expression over
 * the name and return NotSet when it does not recognise it. categoriseBasedOnGPUModel tries them
 * in a fixed order and stops at the first result other than NotSet, so a string that no
 * categoriser claims yields NotSet.
 */
package ie.velnozo;

import android.opengl.GLES10;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BBGPUPerformanceCategorisation {

    /**
     * NotSet means "not recognised by this categoriser". The loop in categoriseBasedOnGPUModel
     * uses it as the signal to try the next vendor.
     */
    enum PerformanceConfig
    {
        NotSet,
        Low,
        Medium,
        High
    };

    /**
     * Throws AssertionError whenever the condition is false, independent of whether the JVM's -ea
     * assertion flag is on.
     */
    static void forceAssert(boolean condition) throws AssertionError
    {
        if (!condition) throw new AssertionError("assert failed");
    }

    public enum CategorisePerformance {
        Adreno {
            @Override public PerformanceConfig categorise(String model) {
                PerformanceConfig rVal = PerformanceConfig.NotSet;
                int adrenoModel = 0;

                // The greedy .* makes the captured group the last run of digits that follows a
                // space, so "Adreno (TM) 530" yields 530.
                final String strPatternAdreno = "Adreno.* (\\d+)";

                Pattern pAdreno = Pattern.compile(strPatternAdreno);
                Matcher mAdreno = pAdreno.matcher(model);

                if(mAdreno.find())
                {
                    String elementAdreno = mAdreno.group(1);
                    adrenoModel = Integer.parseInt(elementAdreno);
                    Log.d("Adreno model :", Integer.toString(adrenoModel));
                    // Numbers below 330 give Low and all others give High, so "Adreno (TM) 306" is
                    // Low and 530 is High.
                    rVal = (adrenoModel < 330) ? PerformanceConfig.Low :
                            (adrenoModel < 330) ? PerformanceConfig.Medium : PerformanceConfig.High;
                }
                return rVal;
            }
        },

        Tegra {
            @Override public PerformanceConfig categorise(String model) {
                PerformanceConfig rVal = PerformanceConfig.NotSet;

                final String strPatternTegra = "Tegra";
                Pattern pTegra = Pattern.compile(strPatternTegra);
                Matcher mTegra = pTegra.matcher(model);

                if(mTegra.find())
                {
                    // OpenGLES
                    String openGLES = GLES10.glGetString(GLES10.GL_VERSION);
                    final String strPatternOpenGLES = "OpenGL ES (\\d.\\d)";

                    Pattern pOpenGLES = Pattern.compile(strPatternOpenGLES);
                    Matcher mOpenGLES = pOpenGLES.matcher(openGLES);

                    if(mOpenGLES.find()) {
                        float maxOpenGLESVersion = Float.parseFloat(mOpenGLES.group(1));

                        // Only versions above 3.0 set High, so "OpenGL ES 3.2" gives High while
                        // "OpenGL ES 3.0" leaves NotSet and the search moves on to PowerVR and
                        // Mali.
                        if (maxOpenGLESVersion > 3.0f) {
                            rVal = PerformanceConfig.High;
                        }
                    }
                }

                return rVal;
            }
        },

        PowerVR {
            @Override public PerformanceConfig categorise(String model) {
                PerformanceConfig rVal = PerformanceConfig.NotSet;

                // Group 2 is the letter prefix, which may be empty, group 3 the model number and
                // group 4 an optional MPn suffix. For example "PowerVR Rogue GX6250" gives "GX"
                // and 6250.
                final String strPatternPowerVR = "PowerVR (Rogue )?([A-Z]*)\\s?(\\d+)\\s?(MP\\d)?";

                Pattern pPowerVR = Pattern.compile(strPatternPowerVR);
                Matcher mPowerVR = pPowerVR.matcher(model);

                if (mPowerVR.find())
                {
                    String elementPowerVR = mPowerVR.group(2);
                    int powerVRModel = Integer.parseInt(mPowerVR.group(3));
                    String mpxCountMask = mPowerVR.group(4);


                    Log.d("PowerVR Model : ", elementPowerVR + powerVRModel);

                    if (elementPowerVR.equals("SGX"))
                    {
                        rVal = PerformanceConfig.Low;
                    }
                    else if ((elementPowerVR.equals("G")) || (elementPowerVR.equals("GX")) ||
                             (elementPowerVR.equals("GT")) || (elementPowerVR.equals("X"))
                            )
                    {
                        // With the G, GX, GT and X prefixes, 6400 is the cut-off: GX6250 gives Low
                        // and GX6450 gives High. Other prefixes leave NotSet.
                        rVal = powerVRModel >= 6400 ? PerformanceConfig.High : PerformanceConfig.Low;
                    }
                }

                // "PowerVR Series"
                final String strPatterPowerVRSeries = "PowerVR Series";
                Pattern pPowerVRSeries= Pattern.compile(strPatterPowerVRSeries);
                Matcher mPowerVRSeries= pPowerVRSeries.matcher(model);
                // These two checks run after the pattern match and overwrite its result; the
                // exact-name check comes last, so it has the final say.
                if (mPowerVRSeries.find())
                {
                    rVal = PerformanceConfig.High;
                }

                if (model.equals("PowerVR Rogue Han") || model.equals("PowerVR Rogue Hood"))
                {
                    rVal = PerformanceConfig.Low;
                }

                return rVal;
            }
        },
        Mali {
            @Override public PerformanceConfig categorise(String model) {
                PerformanceConfig rVal = PerformanceConfig.NotSet;

                // Group 1 is an optional T or G and group 2 the number: "Mali-G72" gives "G" and
                // 72, and "Mali-400" gives "" and 400.
                final String strPatternMali = "Mali-([TG]?)(\\d+)";

                Pattern pMali = Pattern.compile(strPatternMali);
                Matcher mMali = pMali.matcher(model);

                if (mMali.find())
                {
                    String elementMali = mMali.group(1);
                    int malimodel = Integer.parseInt(mMali.group(2));

                    Log.d("Mali Model : ", elementMali + malimodel);

                    // Every G model gives High whatever its number. For the rest, numbers below
                    // 760 give Low and all others give High, so "Mali-400" is Low and "Mali-T760"
                    // is High.
                    if (elementMali.equals("G"))
                    {
                        rVal = PerformanceConfig.High;
                    }
                    else
                    {
                        rVal = (malimodel < 760) ? PerformanceConfig.Low :
                                (malimodel < 760) ? PerformanceConfig.Medium : PerformanceConfig.High;
                    }
                }

                return rVal;
            }
        };

        public abstract PerformanceConfig categorise(String model);
    }

    /**
     * Returns NotSet when none of the four categorisers recognises the model.
     */
    public static PerformanceConfig categoriseBasedOnGPUModel(String model) {
        PerformanceConfig rVal = PerformanceConfig.NotSet;

        // For each category...
        CategorisePerformance categories[] =
        {
            CategorisePerformance.Adreno,
            CategorisePerformance.Tegra,
            CategorisePerformance.PowerVR,
            CategorisePerformance.Mali
        };

        // The order of the categories array decides which vendor wins for a name that more than
        // one pattern could match.
        for (CategorisePerformance category : categories) {
            // Is it in this category?
            rVal = category.categorise(model);
            if (rVal != PerformanceConfig.NotSet)
                break;
        }

        return  rVal;
    }

    public static void categoriseBasedOnGPUModelTests() {

    }

}
