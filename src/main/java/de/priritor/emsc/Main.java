/*
 * Starts the client. It registers app handlers for the platform, parses the command line into the
 * static clargs map, and chooses a config file. It reads that file into newConfig, falling back to
 * the .OLD backup when the result is incomplete, and registers a shutdown hook that writes
 * newConfig back. Unless multi is set, it asks a running instance to show its window and exits if
 * that instance answers OK. It then settles the locale and builds EmsOptions. Finally it either
 * starts EMS with an EMSGUI front end or runs EMS headless in an endless sleep loop. commandline
 * must run before clargs is read, and fixup_xl must run after the locale is final so that
 * translations follow it.
 */
package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.CommandLine;
import de.priritor.CommandLineArg;
import de.priritor.Log;
import de.priritor.LogFacilityStdOut;
import de.priritor.emsc.lang.Xlate;
import de.priritor.emsgui.EMSGUI;
import de.priritor.emsgui.EmsGuiOptions;
import de.priritor.emsgui.LanguageSelector;
import de.priritor.emsgui.RemoteControl;
import de.priritor.emsgui.handlers.AppHandlerRegistry;
import de.priritor.emsgui.handlers.impl.AzureusAppHandler;
import de.priritor.emsgui.handlers.impl.BitCometAppHandler;
import de.priritor.emsgui.handlers.impl.BitSpiritAppHandler;
import de.priritor.emsgui.handlers.impl.ChromeAppHandler;
import de.priritor.emsgui.handlers.impl.DcppAppHandler;
import de.priritor.emsgui.handlers.impl.EmuleAppHandler;
import de.priritor.emsgui.handlers.impl.FirefoxAppHandler;
import de.priritor.emsgui.handlers.impl.IcqAppHandler;
import de.priritor.emsgui.handlers.impl.KazaaLiteAppHandler;
import de.priritor.emsgui.handlers.impl.LinuxAmuleAppHandler;
import de.priritor.emsgui.handlers.impl.LinuxAzureusAppHandler;
import de.priritor.emsgui.handlers.impl.LinuxFirefoxAppHandler;
import de.priritor.emsgui.handlers.impl.LinuxYmAppHandler;
import de.priritor.emsgui.handlers.impl.MircAppHandler;
import de.priritor.emsgui.handlers.impl.MsieAppHandler;
import de.priritor.emsgui.handlers.impl.MsnAppHandler;
import de.priritor.emsgui.handlers.impl.WmpAppHandler;
import de.priritor.emsgui.handlers.impl.YmAppHandler;
import de.priritor.emsgui.wizard.YFApplication;
import de.priritor.io.FileUtils;
import de.priritor.utils.OsArchHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Main
{
    
    /**
     * Suffix that names the backup copy of the config file. The save task renames the current file
     * to this name before writing, and main reads this copy when the primary file left the config
     * incomplete.
     */
    private static final String SUFFIX_OLD_CONFIG = ".OLD";
    /**
     * Parsed options keyed by long name, filled by commandline. Boolean options are registered
     * with a false default, so the (Boolean) casts below rely on them being present. String and
     * Integer options have no default and are checked for null.
     */
    static Map clargs;
    /**
     * The one Config read at startup. Locale handling changes it, and the shutdown hook writes it
     * back.
     */
    static Config newConfig;
    /**
     * Chosen from --configfile or determineConfigFile, and shared with the save task, which writes
     * to this path.
     */
    static File configfile;
    



    /**
     * On Windows versions other than 95, 98, Me, NT, 2000 and XP, returns a subfolder of the
     * LOCALAPPDATA environment value. Every other case, including every non-Windows system, uses
     * the user.home property.
     */
    public static String getHomeFolder()
    {
        if (OsArchHelper.windows &&  
                !(OsArchHelper.window95 || 
                OsArchHelper.window98   || 
                OsArchHelper.windowMe    || 
                OsArchHelper.windowNT   || 
                OsArchHelper.window2000 || 
                OsArchHelper.windows_xp))
        {
            return System.getenv("LOCALAPPDATA") + File.separator + "Your Freedom";
        }
        else
            return System.getProperty("user.home");
    }

    /**
     * Returns ems.cfg in the home folder. On Linux it first renames an existing ems.cfg to the
     * hidden .ems.cfg and then returns the hidden name whether or not the rename worked. A failed
     * rename is ignored, because renameTo only returns false and any exception is swallowed.
     */
    public static File determineConfigFile()
    {
        String desiredName = "ems.cfg";
        File cf = new File(getHomeFolder(), desiredName);
        // backward compatibility 
        if (OsArchHelper.linux)
        {
            desiredName = ".ems.cfg";
            try
            {
                if (cf.exists())
                {
                    File f = new File(getHomeFolder(), desiredName);
                    cf.renameTo(f);
                }
            }catch (Exception e) {}
            cf = new File(getHomeFolder(), desiredName);
        }
        return cf;
    }

    public static void main(String args[])
    {
        initAppHandlers();
        commandline(args);
        // --version forces headless mode, so neither the language dialog nor the GUI appears when
        // only the version is printed.
        EMS.nogui = (Boolean) clargs.get("nogui") || (Boolean) clargs.get("version");
        String strConfigFile = (String) clargs.get("configfile");
        if (strConfigFile != null)
        {
            configfile = new File(strConfigFile);
        }
        else
        {
            configfile = determineConfigFile();
        }        
 
        //config
        newConfig = new Config();
        // A missing file is ignored, so a first run starts from a freshly constructed Config. Any
        // other read error is reported and startup still continues.
        try
        {
            Config.readConfig(new FileInputStream(configfile), newConfig);
        }
        catch (FileNotFoundException x)
        {
        }
        catch (Exception e)
        {
            Barfers.barf("startup", e);
            e.printStackTrace();
        }
        // The backup is read into the same Config object. This covers, for example, a save task
        // that renamed the file to .OLD but did not finish writing the new one.
        if (newConfig.isIncomplete())
        {
            File backup = new File( configfile.getPath() + SUFFIX_OLD_CONFIG );
            try
            {
                Config.readConfig(new FileInputStream(backup), newConfig);
            }
            catch (FileNotFoundException x)
            {
            }
            catch (Exception e)
            {
                Barfers.barf("startup", e);
                e.printStackTrace();
            }
        }

        // Registered as a shutdown hook before contacting a running instance.
        saveConfigTask = new Runnable()
        {
            // Parent directories are created only on the first run of this task; later runs skip
            // mkdirs.
            private boolean donedirs = false;

            @Override
            public void run()
            {
                // Keeps the previous file as the .OLD backup by renaming it, then writes newConfig
                // to the config path. Only FileNotFoundException is caught, and it is logged as
                // severe.
                try 
                {
                    if (!donedirs) {
                        File parentFile = configfile.getParentFile();
                        if (parentFile != null)
                            parentFile.mkdirs();
                        donedirs = true;
                    }
                    File backup = new File(configfile.getPath() + SUFFIX_OLD_CONFIG);
                    configfile.renameTo(backup);
                    Config.writeConfig(new FileOutputStream(configfile), newConfig);
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        // Because the hook is already registered, the System.exit(0) below, taken when another
        // instance answers, still writes newConfig on the way out.
        Runtime.getRuntime().addShutdownHook(new Thread(saveConfigTask));
        
                
        // sendCommand is given newConfig. Only the exact reply "OK" counts as a running instance;
        // any other reply continues startup.
        if (! (Boolean) clargs.get("multi"))
        {
            // Check for a running instance.
            // If one is detected, instruct it to bring the window up.
            String reply = RemoteControl.sendCommand(newConfig, "window show");
            if ("OK".equals(reply))
            {
                // Instance exists => exit
                System.exit(0);
            }
        }        

        // Precedence: the selector is shown when no locale is stored or --language is given.
        // --locale and then --lang override it and suppress it, so with both given --lang wins
        // because it is set last.
        boolean language_selector = newConfig.get(Config.LOCALE) == null;
        if ((Boolean) clargs.get("language"))
            language_selector = true;
        
        if (clargs.get("locale") != null)
        {
            newConfig.set(Config.LOCALE, (String) clargs.get("locale"));
            language_selector = false;
        }
        if (clargs.get("lang") != null)
        {
            newConfig.set(Config.LOCALE, (String) clargs.get("lang"));
            language_selector = false;
        }
        // In headless mode the selector is never shown, so the stored or command-line locale
        // stands as it is.
        if (language_selector && !EMS.nogui)
        {
            LanguageSelector ls = new LanguageSelector(newConfig);
            String sl = ls.selectedLanguage();
            newConfig.set(Config.LOCALE, sl);
        }
        
        try
        {
            // set the default Locale
            String localeStr = newConfig.get(Config.LOCALE);
            if ("no".equals(localeStr)) // map the stored value "no" to en_US
            {
                localeStr = "en_US";
                newConfig.set(Config.LOCALE, localeStr);
            }
            if (localeStr != null)
            {
                // Splits on underscores: "pt_BR" gives language pt, country BR and variant "";
                // "de" gives de, "" and "". A failure here is reported and ignored, leaving the
                // JVM default locale.
                String[] locale_parts = localeStr.split("_");
                String language = locale_parts[0];
                String country = locale_parts.length > 1 ? locale_parts[1] : "";
                String variant = locale_parts.length > 2 ? locale_parts[2] : "";
                Locale locale = new Locale(language, country, variant);
                Locale.setDefault(locale);
            }
        }
        catch (Exception ex)
        {
            Barfers.barf("Warning. Exception ignored while setting default locale. ", ex);
        }

        
        EmsOptions emsOptions = EmsOptions.create();
        
        // dump and shortdump set the same dump target. When both are given, shortdump is applied
        // last, so its value wins and short mode is switched on.
        if (clargs.get("dump") != null)
        {
            emsOptions.setDump((String) clargs.get("dump"));
        }

        if (clargs.get("shortdump") != null)
        {
            emsOptions.setDump((String) clargs.get("shortdump"));
            emsOptions.setShortDump(true);
        }

        if (clargs.get("log") != null)
        {
            emsOptions.setLog((Integer) clargs.get("log"));
        }

        // The first effective call in a normal start, made after the locale is settled. The
        // earlier calls in commandline and help are followed by an exit.
        fixup_xl();

        if (!EMS.nogui
                && !(Boolean) clargs.get("version")) // the GUI is skipped when only the version is requested
        {
            EMSGUI emsgui = null;

            try
            {
                EmsGuiOptions emsGuiOptions = EmsGuiOptions.create();
                
                if ((Boolean) clargs.get("start"))
                {
                    emsGuiOptions.setConnectOnStartup(true);
                }
                if ((Boolean) clargs.get("notray"))
                {
                    emsGuiOptions.setNoTray(true);
                }
                if ((Boolean) clargs.get("noappwizard"))
                {
                    emsGuiOptions.setNoAppWizard(true);
                }
    
                // Connect-on-startup is enabled by either --start or the stored CONNECT_ON_STARTUP
                // flag; neither can switch it off.
                if (newConfig.get(Config.CONNECT_ON_STARTUP, false))
                {
                    emsGuiOptions.setConnectOnStartup(true);
                }
                
                EMS ems = new EMS(newConfig, emsOptions);

                // log to stdout as well
                Log.getLog().add(new LogFacilityStdOut());
                
                // Runs before ems.init in the GUI branch, while the headless branch below calls it
                // after init.
                migrateOldConfigs();
                
                ems.init();
    
                emsgui = new EMSGUI(emsGuiOptions, ems);
    
                ems.setFrontEnd(emsgui);
            }
            catch (Exception e)
            {
                // Startup errors end main here. The shutdown hook still writes the config when the
                // JVM exits.
                Barfers.barf("startup ", e);
                return;
            }
        }
        else
        {
            // EMS is constructed even for --version. That path prints the translated label with
            // the client version and exits with status 0, which also runs the save hook.
            EMS ems = new EMS(newConfig, emsOptions);

            if ((Boolean) clargs.get("version")) 
            {
                System.out.println(Xlate.get("Version") + " " + EMS.getClientVersion());
                System.exit(0);            
            }

            ems.init();
            migrateOldConfigs();
            // Only the headless branch calls ems.start here; the GUI branch hands EMS to EMSGUI
            // instead.
            ems.start();

            // keep the main thread alive
            for(;;)
            {
                // Interruption is swallowed, so this loop never ends. The process stops only
                // through System.exit or an external signal.
                try {
                    Thread.sleep(1000);
                } catch (java.lang.InterruptedException x) {
                }
            }
        }
    }
    /**
     * Placeholder that main replaces before registering the hook. Any code that runs it before
     * that replacement gets only this warning and no save.
     */
    public static Runnable saveConfigTask = new Runnable()
    {

        @Override
        public void run()
        {
            Log.getLog().warn("Illegal state detected: save config file dummy task executed. This should never happen.");
        }
    };    
    
    /**
     * Registers each option with its long name, a short flag (0 for none), a value type and, for
     * Boolean options, a false default. Then it parses, storing the results in clargs.
     */
    static void commandline(String args[])
    {
        CommandLine cl = new CommandLine(args);
        cl.add(new CommandLineArg("help", "help", 'h', Boolean.class, false));
        cl.add(new CommandLineArg("version", "version", 'v', Boolean.class, false));
        cl.add(new CommandLineArg("nogui", "nogui", 0, Boolean.class, false));
        cl.add(new CommandLineArg("start", "start", 's', Boolean.class, false));
        cl.add(new CommandLineArg("configfile", "configfile", 0, String.class));
        cl.add(new CommandLineArg("nowizard", "nowizard", 0, Boolean.class, false));
        cl.add(new CommandLineArg("notray", "notray", 0, Boolean.class, false));
        cl.add(new CommandLineArg("noappwizard", "noappwizard", 0, Boolean.class, false));
        cl.add(new CommandLineArg("dump", "dump", 0, String.class));
        cl.add(new CommandLineArg("shortdump", "shortdump", 0, String.class));
        cl.add(new CommandLineArg("lang", "lang", 0, String.class));
        cl.add(new CommandLineArg("locale", "locale", 0, String.class));
        cl.add(new CommandLineArg("log", "log", 'l', Integer.class));
        cl.add(new CommandLineArg("sesawe", "sesawe", 0, Boolean.class, false));
        cl.add(new CommandLineArg("language", "language", 0, Boolean.class, false));
        cl.add(new CommandLineArg("multi", "multi", 0, Boolean.class, false));
        
        // A true result from parse is treated as a problem. The message is translated through
        // fixup_xl, since no config is loaded yet, and the process exits with status 2. --help
        // prints help and exits with status 1.
        if (cl.parse())
        {
            fixup_xl();
            System.out.println(Xlate.get("CommandLineError", cl.getProblem()));
            System.exit(2);
        }
        clargs = cl.getArgs();
        if ((Boolean) clargs.get("help"))
        {
            help();
            System.exit(1);
        }
    }
    
    /**
     * Guards fixup_xl so that it runs at most once. Locale changes made after the first call do
     * not reach Xlate.
     */
    private static boolean doneFixupXl = false;
    private static void fixup_xl()
    {
        if (doneFixupXl)
            return;
        // The locale comes from newConfig when it is loaded, else from the user.language property.
        // Only "en" is widened, to "en_US"; "de" stays "de".
        String loc = null;
        if (newConfig != null)
            loc = newConfig.get(Config.LOCALE);
        if (loc == null)
            loc = System.getProperties().getProperty("user.language");
        if ("en".equals(loc))
            loc = "en_US";
        Xlate.setCurrent(Xlate.getInstance(loc));
        doneFixupXl = true;
    }

    static void help()
    {
        fixup_xl();
        System.out.println(Xlate.get("commandlinehelp"));
    }

    private static void initAppHandlers()
    {
        // Windows handlers are registered only on non-amd64 systems and Linux handlers only on
        // Linux, so other systems get none. Several handlers share each category key, such as
        // WP_Browsers.
        if (OsArchHelper.windows && !OsArchHelper.amd64) 
        {
            AppHandlerRegistry.getInstance().registerHandler("WP_Browsers",  new MsieAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_Browsers",  new ChromeAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_Browsers",  new FirefoxAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_MultimediaPlayers",  new WmpAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_InstantMessengers",  new YmAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_InstantMessengers",  new IcqAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_InstantMessengers",  new MsnAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_InstantMessengers",  new MircAppHandler());
            // file sharing
            AppHandlerRegistry.getInstance().registerHandler("WP_FilesharingTools", new BitSpiritAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_FilesharingTools", new AzureusAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_FilesharingTools", new KazaaLiteAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_FilesharingTools", new EmuleAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_FilesharingTools", new DcppAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_FilesharingTools", new BitCometAppHandler());
        }
        
        if (OsArchHelper.linux)
        {
            AppHandlerRegistry.getInstance().registerHandler("WP_Browsers", new LinuxFirefoxAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_InstantMessengers",  new LinuxYmAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_FilesharingTools", new LinuxAzureusAppHandler());
            AppHandlerRegistry.getInstance().registerHandler("WP_FilesharingTools", new LinuxAmuleAppHandler());
        }
    }

    private static void migrateOldConfigs()
    {
        // move old application config backups to the new path
        File oldShortBackupPath = new File(YFApplication.oldShortBackupPath);
        // Copies the old backup directory to the new path, then deletes the old one. If the copy
        // throws, the delete is skipped, so the old backups remain for the next start to retry.
        if (oldShortBackupPath.isDirectory())
        {
            Log.getLog().info("Migrating old application config backups.");
            File newBackupPath = new File(YFApplication.shortBackupPath);
            try
            {
                FileUtils.copyDirectory(oldShortBackupPath, newBackupPath);
                FileUtils.deleteDirectory(oldShortBackupPath);
            }catch(IOException ex)
            {
                // The stack trace is printed into memory so the whole failure goes to the log as
                // one warning.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(baos);
                ex.printStackTrace(ps);
                Log.getLog().warn("Could not migrate old application config backups, reason: " + baos.toString());
            }
        }
    }
    
   
}
