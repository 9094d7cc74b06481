package com.welrator.phone;

import com.welrator.console.Command;
import com.welrator.console.ParamDef;
import com.welrator.console.Shell;

public interface PhoneIface
{
  /**
   * Interface fields are implicitly public, static and final, so these compile-time constants can
   * serve as switch labels in getStateName. Values run from -1 to 3.
   */
  static final int STATE_INVALID = -1;
  static final int STATE_IDLE = 0;
  static final int STATE_RINGING = 1;
  static final int STATE_DIALING = 2;
  static final int STATE_CONNECTED = 3;
  public int getState(); // STATE_xxx

  public void start();
  public void stop();
  public void restart();
  public boolean isRunning();

  public boolean isAutoAnswer();
  public void setAutoAnswer(boolean b);
  public boolean isShowOnDial();
  public void setShowOnDial(boolean b);
  public boolean isShowOnRing();
  public void setShowOnRing(boolean b);
  public boolean isShowOnConnect();
  public void setShowOnConnect(boolean b);
  public boolean isHideOnTerminate();
  public void setHideOnTerminate(boolean b);

  public void setButton1Title(String title);
  public void setButton2Title(String title);
  public void setButton3Title(String title);
  public void setButton4Title(String title);
  public void setButton5Title(String title);

  public boolean canDial();
  public boolean isDialing();
  public boolean isRinging();
  public boolean isConnected();

  public boolean dial(String party);
  public boolean sendDtmf(String dtmf);
  public boolean answer();
  public boolean terminate();

  public void showDialog();
  public void hideDialog();

  public void addListener(PhoneListener l);
  public void removeListener(PhoneListener l);
  public void removeListeners();

  public static class Factory
  {
    /**
     * Built once, when the Factory class is first initialized, for example by the first
     * setInstance or getInstance call.
     */
    static final SipCommand sipCommand = new SipCommand();
    // Falls back to a no-op phone created on demand when no instance was set
    private static PhoneIface instance = null;
    /**
     * Shares the Factory class lock with getInstance. Passing null makes the next getInstance
     * build a fresh inert phone.
     */
    public static synchronized void setInstance(PhoneIface newInstance)
    {
      instance = newInstance;
    }
    /**
     * Never returns null. The result is whatever instance is current at the moment of the call, so
     * callers that keep it will not see a later setInstance.
     */
    public static synchronized PhoneIface getInstance()
    {
      if (instance == null)
      {
        // The inert phone reports STATE_INVALID, returns false from every query and action, and
        // ignores setters and listeners. It stays in place until setInstance replaces it.
        instance = new PhoneIface()
        {
          public int getState()
          {
            return STATE_INVALID;
          }

          public void start() { }
          public void stop() { }
          public void restart() { }
          public boolean isRunning() { return false; }

          public boolean isAutoAnswer() { return false; }
          public void setAutoAnswer(boolean b) { }
          public boolean isShowOnDial() { return false; }
          public void setShowOnDial(boolean b) { }
          public boolean isShowOnRing() { return false; }
          public void setShowOnRing(boolean b) { }
          public boolean isShowOnConnect() { return false; }
          public void setShowOnConnect(boolean b) { }
          public boolean isHideOnTerminate() { return false; }
          public void setHideOnTerminate(boolean b) { }

          public void setButton1Title(String title) { }
          public void setButton2Title(String title) { }
          public void setButton3Title(String title) { }
          public void setButton4Title(String title) { }
          public void setButton5Title(String title) { }

          public boolean canDial() { return false; }
          public boolean isDialing() { return false; }
          public boolean isRinging() { return false; }
          public boolean isConnected() { return false; }

          public boolean dial(String party) { return false; }
          public boolean sendDtmf(String dtmf) { return false; }
          public boolean answer() { return false; }
          public boolean terminate() { return false; }

          public void showDialog() { }
          public void hideDialog() { }

          public void addListener(PhoneListener l) { }
          public void removeListener(PhoneListener l) { }
          public void removeListeners() { }
        };
      }
      return instance;
    }
  }

  // SIP commands
  static class SipCommand extends Command
  {
    SipCommand()
    {
      // The first parameter defaults to "help", so running the command with no arguments prints
      // the subcommand list. The second defaults to an empty string and is read only by call/dial.
      super("phone", "sip", "Manage SIP VoIP Audio-Video phone.",
        new ParamDef[] {
          new ParamDef("subcmd", "Subcommand. Use 'help' for list.", String.class, "help"),
          new ParamDef("param", "Optional parameter. Used in call subcommand", String.class, ""),
        });
    }
    @Override
    public int execute(Shell sh, Object[] params)
    {
      // Subcommand names are matched case-insensitively, so "START" and "start" both start the
      // service. The boolean results of the phone methods are never reported back; every branch
      // only prints its message.
      String subcmd = (String)params[0];
      if ("help".equalsIgnoreCase(subcmd))
      {
        final StringBuilder sb = new StringBuilder("Phone/Sip Sub Commands:");
        sb.append(sh.newl());
        sb.append("    start     - Start SIP Phone Service.");
        sb.append(sh.newl());
        sb.append("    stop      - Stop SIP Phone Service.");
        sb.append(sh.newl());
        sb.append("    restart   - Restart SIP Phone Service.");
        sb.append(sh.newl());
        sb.append("    show      - Show SIP Phone Dialog.");
        sb.append(sh.newl());
        sb.append("    hide      - Hide SIP Phone Dialog.");
        sb.append(sh.newl());
        sb.append("    call      - Call remote party.");
        sb.append(sh.newl());
        sb.append("    answer    - Answer incoming call.");
        sb.append(sh.newl());
        sb.append("    terminate - Terminate current call.");
        sb.append(sh.newl());
        sb.append("    status    - Show current phone status.");
        sh.out().println(sb.toString());
      }
      else if ("start".equalsIgnoreCase(subcmd))
      {
        sh.out().println("Trying to start SIP Phone Service!");
        Factory.getInstance().start();
      }
      else if ("stop".equalsIgnoreCase(subcmd))
      {
        sh.out().println("Trying to stop SIP Phone Service!");
        Factory.getInstance().stop();
      }
      else if ("restart".equalsIgnoreCase(subcmd))
      {
        sh.out().println("Trying to restart SIP Phone Service!");
        Factory.getInstance().restart();
      }
      else if ("call".equalsIgnoreCase(subcmd) || "dial".equalsIgnoreCase(subcmd))
      {
        // "dial" is accepted as an alias for "call" but is not listed in help. With no second
        // argument, params[1] is the default empty string, so the message shows '' and dial("") is
        // called.
        sh.out().println("Trying to call '" + (String)params[1] + "'...");
        Factory.getInstance().dial((String)params[1]);
      }
      else if ("answer".equalsIgnoreCase(subcmd))
      {
        sh.out().println("Trying to Answer incoming call!");
        Factory.getInstance().answer();
      }
      else if ("terminate".equalsIgnoreCase(subcmd))
      {
        sh.out().println("Trying to terminate current call!");
        Factory.getInstance().terminate();
      }
      else if ("show".equalsIgnoreCase(subcmd))
      {
        sh.out().println("Show SIP Phone dialog!");
        Factory.getInstance().showDialog();
      }
      else if ("hide".equalsIgnoreCase(subcmd))
      {
        sh.out().println("Hide SIP Phone dialog!");
        Factory.getInstance().hideDialog();
      }
      else if ("status".equalsIgnoreCase(subcmd))
      {
        StringBuilder sb = new StringBuilder("Phone/Sip Status:");
        sb.append(sh.newl());
        // Each row calls Factory.getInstance() again rather than holding one reference, so every
        // value is read from whichever instance is current at that moment.
        sb.append("    state             : ").append(getStateName()).append(sh.newl());
        sb.append("    auto answer       : ").append(Factory.getInstance().isAutoAnswer()).append(sh.newl());
        sb.append("    show on dial      : ").append(Factory.getInstance().isShowOnDial()).append(sh.newl());
        sb.append("    show on ring      : ").append(Factory.getInstance().isShowOnRing()).append(sh.newl());
        sb.append("    show on connect   : ").append(Factory.getInstance().isShowOnConnect()).append(sh.newl());
        sb.append("    hide on terminate : ").append(Factory.getInstance().isHideOnTerminate());
        sh.out().println(sb.toString());
      }
      else
      {
        // An unrecognized subcommand only prints this message. It still returns 0, like every
        // other branch.
        sh.out().println("Unknown sip subcommand '" + subcmd + "'");
      }
      return 0;
    }
    /**
     * Maps the current instance's state code to a label, for example 3 gives "CONNECTED" and the
     * inert phone's -1 gives "INVALID". Any code outside -1..3 gives "UNKNOWN".
     */
    private String getStateName()
    {
      switch (PhoneIface.Factory.getInstance().getState())
      {
        case STATE_INVALID:
          return "INVALID";
        case STATE_IDLE:
          return "IDLE";
        case STATE_RINGING:
          return "RINGING";
        case STATE_DIALING:
          return "DIALING";
        case STATE_CONNECTED:
          return "CONNECTED";
        default:
          return "UNKNOWN";
      }
    }
  }
}
