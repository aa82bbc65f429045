import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts target/games.jar in MicroEmulator's headless 240x400 device, as a user starts it, and
 * reaches the MIDlet's classes (loaded by the emulator's MIDlet class loader) by reflection.
 * Surefire gives every test class a JVM of its own, so every class gets a fresh phone.
 */
final class Phone {
   static ClassLoader loader;

   static synchronized void start(String... extra) throws Exception {
      if(loader != null) {
         return;
      }

      String[] args = new String[]{"--rms", "memory", "--resizableDevice", "240", "400"};
      // A JAD file given as the last extra argument (its MIDlet-Jar-URL names the jar) is started
      // in place of the bare jar, so its properties (e.g. WAP-LINK) reach the MIDlet; MicroEmulator
      // applies --propertiesjad only to a MIDlet class name, not to a jar.
      boolean jad = extra.length > 0 && extra[extra.length - 1].endsWith(".jad");
      String[] all = new String[args.length + extra.length + (jad ? 0 : 1)];
      System.arraycopy(args, 0, all, 0, args.length);
      System.arraycopy(extra, 0, all, args.length, extra.length);
      all[all.length - 1] = new File(jad ? extra[extra.length - 1] : "target/games.jar").toURI().toString();
      Headless.main(all);

      long end = System.currentTimeMillis() + 20000;
      while(MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet().getClass().getName().indexOf("MainMidlet") < 0) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("the MIDlet did not start");
         }
         Thread.sleep(50);
      }
      loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
   }

   /** Starts the phone and goes through logo, sound question and splash to the main menu. */
   static void toMainMenu() throws Exception {
      start();
      until("the first-run pages", () -> state() == 6 && (page() == 6 || page() == 7));
      // The game takes a key press only after a key release, so a user's very first press is
      // lost: this release stands for it.
      display().keyReleased(-5);
      if(page() == 6) {
         onPage(6);
         key(-5);
      }
      onPage(7);
      key(-5);
      until("the splash prompt", () -> state() == 5);
      key(-5);
      onPage(0);
   }

   /** From the pause page (10): "Main menu", "Yes": the game is saved and the main menu shows. */
   static void pausedToMainMenu() throws Exception {
      for(int i = 0; i < 4; ++i) {
         key(-2);
      }
      key(-5);
      onPage(12);
      key(-5);
      onPage(0);
   }

   /** Waits until menu page p shows and takes keys (its items have slid in). */
   static void onPage(int p) throws Exception {
      until("menu page " + p, () -> page() == p && (Boolean)get("WheelScreen", "itemsInPlace") && !(Boolean)get("WheelScreen", "choiceMade"));
   }

   static int state() {
      return (Integer)get("GameScreen", "state");
   }

   static int page() {
      return (Integer)get("WheelScreen", "menuId");
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /** Presses and releases a key, giving the game a few frames to see it. */
   static void key(int code) throws Exception {
      display().keyPressed(code);
      frames(2);
      display().keyReleased(code);
      frames(2);
   }

   static void tap(int x, int y) throws Exception {
      display().pointerPressed(x, y);
      frames(2);
      display().pointerReleased(x, y);
      frames(2);
   }

   /** Waits about n frames of 70 ms. */
   static void frames(int n) throws Exception {
      Thread.sleep(70L * n);
   }

   interface Check {
      boolean ok() throws Exception;
   }

   static void until(String what, Check check) throws Exception {
      long end = System.currentTimeMillis() + 15000;
      while(!check.ok()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + " (state " + state() + ", page " + page() + ")");
         }
         Thread.sleep(35);
      }
   }

   static Class<?> type(String name) {
      try {
         return Class.forName(name, true, loader);
      } catch (ClassNotFoundException e) {
         throw new AssertionError(e);
      }
   }

   private static Field field(Class<?> c, String name) {
      for(; c != null; c = c.getSuperclass()) {
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch (NoSuchFieldException e) {
         }
      }
      throw new AssertionError("no field " + name);
   }

   /** A static field of a MIDlet class, or a field of an object. */
   static Object get(Object owner, String name) {
      try {
         return owner instanceof String ? field(type((String)owner), name).get(null) : field(owner.getClass(), name).get(owner);
      } catch (IllegalAccessException e) {
         throw new AssertionError(e);
      }
   }

   static void set(Object owner, String name, Object value) {
      try {
         if(owner instanceof String) {
            field(type((String)owner), name).set(null, value);
         } else {
            field(owner.getClass(), name).set(owner, value);
         }
      } catch (IllegalAccessException e) {
         throw new AssertionError(e);
      }
   }

   static int at(Object array, int... index) {
      for(int i = 0; i < index.length - 1; ++i) {
         array = Array.get(array, index[i]);
      }
      return Array.getInt(array, index[index.length - 1]);
   }

   /** Calls a static method of a MIDlet class, or a method of an object, by name and arity. */
   static Object call(Object owner, String name, Object... args) throws Exception {
      Class<?> c = owner instanceof String ? type((String)owner) : owner.getClass();
      for(; c != null; c = c.getSuperclass()) {
         for(Method m : c.getDeclaredMethods()) {
            if(m.getName().equals(name) && m.getParameterCount() == args.length) {
               m.setAccessible(true);
               // A method handle, not Method.invoke: after 15 calls of one method, invoke defines
               // an accessor class in the MIDlet's class loader, which fails (NoClassDefFoundError
               // jdk/internal/reflect/MethodAccessorImpl).
               try {
                  java.lang.invoke.MethodHandle h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
                  return (owner instanceof String ? h : h.bindTo(owner)).invokeWithArguments(args);
               } catch (Exception | Error e) {
                  throw e;
               } catch (Throwable t) {
                  throw new AssertionError(t);
               }
            }
         }
      }
      throw new AssertionError("no method " + name);
   }

   interface Job {
      void run() throws Exception;
   }

   /**
    * Runs job on the emulator's event thread, where the game paints and ticks, so it falls between
    * two frames and does not race the game (Display.callSerially); waits for it and rethrows.
    */
   static void between(Job job) throws Exception {
      Throwable[] failed = new Throwable[1];
      java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
      javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
         try {
            job.run();
         } catch (Throwable t) {
            failed[0] = t;
         } finally {
            done.countDown();
         }
      });
      if(!done.await(10, java.util.concurrent.TimeUnit.SECONDS)) {
         throw new AssertionError("the event thread did not run the job");
      }
      if(failed[0] instanceof Exception) {
         throw (Exception)failed[0];
      }
      if(failed[0] != null) {
         throw (Error)failed[0];
      }
   }
}
