/*
 * Plays a repeating three-note figure on the default synthesizer for ten seconds. A
 * RuntimeMidiPlayer thread opens the synthesizer and takes its first non-null channel. Once per
 * second it calls playNote, which switches notes on either immediately or through TimerTask
 * objects on the shared midiTimer, and always schedules the matching note-off. main must create
 * midiTimer before starting the player, because playNote uses it unchecked, and it cancels the
 * timer only after the player thread has ended.
 */
package com.welrator.embed.tests;

import java.util.Timer;
import java.util.TimerTask;

import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Synthesizer;

public class MidiTest2 {

    static private Timer midiTimer=null;


   static
     private
     class StartNote extends TimerTask
     {
         MidiChannel channel;
         int noteNumber;
         int velocity;
         StartNote(MidiChannel channel, int noteNumber, int velocity) {
             this.channel = channel;
             this.noteNumber = noteNumber;
             this.velocity = velocity;
         }

         public void run() {
             channel.noteOn(noteNumber, velocity);
         }
     }

     static
     private
     class StopNote extends TimerTask
     {
         MidiChannel channel;
         int noteNumber;

         StopNote(MidiChannel channel, int noteNumber) {
             this.channel = channel;
             this.noteNumber = noteNumber;
         }

         public void run() {
             channel.noteOff(noteNumber);
         }

     }

  static
  private
  class RuntimeMidiPlayer extends Thread
  {
   /**
    * Cleared by main to end the loop. It is checked only after each figure, so one more figure is
    * scheduled after the interrupt wakes the wait.
    */
   boolean running=true;
   public void run()
   {
    running=true;
    Synthesizer synt;
    try
    {
     synt=MidiSystem.getSynthesizer();
     synt.open();
    }
    catch(MidiUnavailableException ex)
    {
     ex.printStackTrace();
     return;
    }
    MidiChannel[] channels =synt.getChannels();
    MidiChannel midiOut =null;
    for(int i=0;i<channels.length;i++)
    {
     if(channels[i]!=null)
     {
      System.out.println("Found Channel#"+i);
      midiOut=channels[i];
      break;
     }
    }
    if(midiOut==null)
    {
     System.out.println("No Free chanels!");
     synt.close();
     return;
    }
    // Resets the channel before selecting program 80 and setting controller 7 (channel volume) to
    // its maximum of 127.
    midiOut.resetAllControllers();
    midiOut.allSoundOff();
    midiOut.setMono(false);
    midiOut.setMute(false);
    midiOut.programChange(80);
    midiOut.controlChange(7,127);
    while(running)
    {
     synchronized(this)
     {
      try
      {
       // wait needs the monitor held, hence the synchronized block; the timeout paces one figure
       // per second, and an interrupt cuts it short.
       wait(1000);
      }
      catch(InterruptedException ex)
      {}
     }
     // Notes 60, 65 and 68 start at 0, 50 and 300 ms; for example, the last is switched on at 300
     // ms and off at 300 + 250 = 550 ms.
     playNote(midiOut,60,0,100);
     playNote(midiOut,60+5,50,100);
     playNote(midiOut,60+8,300,250);
    }
    synt.close();
   }
  }

  static
  private
  void playNote(MidiChannel channel,int note,long playDelay,long noteDelay)
  {
   if(playDelay<=0){playDelay=0;channel.noteOn(note,127);}
   else midiTimer.schedule(new StartNote(channel, note, 127), playDelay);
   // Lengths under 100 ms are raised to 100, so the first two notes each sound for 100 ms.
   if(noteDelay<100)noteDelay=100;
   midiTimer.schedule(new StopNote(channel, note), playDelay + noteDelay);
  }

  static
  public
  void main(String[] ss)
  {
   midiTimer=new Timer();
   RuntimeMidiPlayer player=new RuntimeMidiPlayer();
   player.start();
   try
   {
    Thread.currentThread().sleep(10*1000);
   }
   catch(InterruptedException ex)
   {
    ex.printStackTrace();
   }
   player.running=false;
   player.interrupt();
   try
   {
    player.join();
   }
   catch(InterruptedException ex)
   {
    ex.printStackTrace();
   }
   midiTimer.cancel();
  }

}
