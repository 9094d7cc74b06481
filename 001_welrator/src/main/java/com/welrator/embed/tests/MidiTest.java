/*
 * Plays short MIDI clips in the background. play(int) maps a sound code to a bundled resource
 * stream, and play(InputStream) hands any stream to a fresh PlayWorker thread. The worker parses
 * the stream into a Sequence, adds volume controller events taken from the shared static volume,
 * and runs it on the default sequencer until it ends. Both play methods do nothing when the volume
 * is at or below 0.01, so setVolume(0) silences later calls without touching clips already
 * playing.
 */
package com.welrator.embed.tests;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class MidiTest
{

 /**
  * Sound codes index internalMidis directly, so each value must match its position in that array;
  * 1 through 7 are the valid codes.
  */
 public static final int SND_PRESS =1;
 public static final int SND_RELEASE =2;
 public static final int SND_REPEAT =3;
 public static final int SND_LONG_PUSH =4;
 public static final int SND_ULONG_PUSH =5;
 public static final int SND_TEST1 =6;
 public static final int SND_TEST2 =7;


 /**
  * Slot 0 is null so code 0 has no clip; getInternalMidiStream rejects index 0 before this array
  * is read.
  */
 private static final String[] internalMidis=
 {
  null,
  "press.mid",
  "release.mid",
  "repeat.mid",
  "longpush.mid",
  "ulongpush.mid",
  "Piano_C3.mid",
  "Piano_C4.mid"
 };

 /**
  * Percentage read by each later play call and by each worker when it builds its sequence;
  * out-of-range values are clamped only when the worker applies them.
  */
 private static double volume=50;

 private MidiTest()
 {
 }

 static private InputStream getInternalMidiStream(int snd)
 {
  // Codes outside 1..length-1, including 0 and negatives, give null, which play(InputStream)
  // ignores; the system class loader also returns null when the resource is absent.
  if(snd>0 && snd<internalMidis.length)
  {
    //load midi resource
    String name="com/welrator/embed/tests/"+internalMidis[snd];
    return ClassLoader.getSystemResourceAsStream(name);
  }
  else return null;
 }

 static
 private
 class PlayWorker extends Thread
 {
  InputStream midiInStream;

  PlayWorker(InputStream midiInStream)
  {
   super("MidiPlayWorker");
   this.midiInStream = midiInStream;
  }

  private
  void setVolume(double volume,Sequence seq)
  {
   // Clamping to 0..100 keeps the scaled value inside the 0..127 MIDI data range; for example 50
   // gives (int)(127*50/100) = 63.
   if(volume<0.0)volume=0.0;
   if(volume>100.0)volume=100.0;
              Track[] tracks = seq.getTracks();
              for (int tn = 0; tn < tracks.length; tn++)
              {
                  Track t = tracks[tn];
                  ShortMessage ChVol=new ShortMessage();
                  ShortMessage MSVol=new ShortMessage();
                  try
                  {
                   // Controllers 7 and 39 get the same value; this three-argument setMessage
                   // addresses channel 0 only, so other channels keep their own volume.
                   ChVol.setMessage(ShortMessage.CONTROL_CHANGE,7,(int)(127*volume/100));
                   MSVol.setMessage(ShortMessage.CONTROL_CHANGE,39,(int)(127*volume/100));
                   // Placing the events at tick 0 makes them take effect before the clip's first
                   // notes.
                   t.add(new MidiEvent(ChVol, (long) 0));
                   t.add(new MidiEvent(MSVol, (long) 0));
                  } catch (InvalidMidiDataException ex)
                  {
                   ex.printStackTrace();
                  }
              }
  }

  public void run()
  {
              Sequence midiSeq = null;
              try
              {
                  //create sequence from midi stream
                  midiSeq = MidiSystem.getSequence(midiInStream);
                  //change volume
                  setVolume(volume,midiSeq);
              } catch (InvalidMidiDataException ex)
              {
                  ex.printStackTrace();
                  return;
              } catch (IOException ex)
              {
                  ex.printStackTrace();
                  return;
              }
              Sequencer outSeq;
              try
              {
                  //get default sequencer port
                  outSeq = MidiSystem.getSequencer();
              }
              catch (MidiUnavailableException ex)
              {
                  ex.printStackTrace();
                  return;
              }
              ;
              // The sequencer must be open before setSequence and start can be used.
              if (!outSeq.isOpen())
              {
                  try
                  {
                      //open sequencer
                      outSeq.open();
                  }
                  catch (MidiUnavailableException ex)
                  {
                      ex.printStackTrace();
                      return;
                  }
              }
              // Stopping first lets setSequence replace whatever this sequencer was playing.
              if (outSeq.isRunning())
              {
                  //stop if running
                  outSeq.stop();
              }
              try
              {
                  //set created sequence
                  outSeq.setSequence(midiSeq);
              } catch (InvalidMidiDataException ex)
              {
                  ex.printStackTrace();
                  return;
              }
              //start playing sequence
              outSeq.start();
              //waiting
              while (outSeq.isRunning())
              {
                  // Polls every 500 ms until the sequencer stops at the end of the sequence, so
                  // the worker thread lives for the whole clip.
                  try
                  {
                      //waiting Stop of playing
                      Thread.sleep(500);
                  } catch (InterruptedException ignore)
                  {
                      // An interrupt ends the wait early; the sequencer is then stopped and closed
                      // as after a normal finish.
                      break;
                  }
              }
              //stop sequencer
              outSeq.stop();
              //close sequencer i.e. port
              outSeq.close();
              try
              {
                  midiInStream.close();
              } catch (IOException ex)
              {
                  ex.printStackTrace();
              }
  }
 }

   public static
   void play(InputStream midis)
    {
      // Checked before the null test so a silenced call never starts a thread.
      if(volume<=0.01)return;
       if(midis==null)return;
      //create worker thread which play sequence stream
      PlayWorker playWorker=new PlayWorker(midis);
      playWorker.start();
    }

  public static
  void play(int snd)
  {
    // Checking here too avoids opening the resource stream when nothing would play; a stream that
    // does reach a worker is closed after playback.
    if(volume<=0.01)return;
    play(getInternalMidiStream(snd));
  }



  public static
  void setVolume(double v)
  {
    // No clamping here; the 0.01 threshold in play uses the raw value, so a negative volume also
    // suppresses playback.
    volume=v;
  }

  public static
  double getVolume()
  {
    return volume;
  }

 public static
 void main(String[] sss)
 {
   // Plays code 6 at full volume, then code 7 one second later; the workers are not daemon
   // threads, so the JVM keeps running until both clips finish.
   setVolume(100);
   play(6);
   try
   {
    Thread.sleep(1000);
   }
   catch(InterruptedException ex)
   {
    ex.printStackTrace();
   }
   play(7);

 }

}
