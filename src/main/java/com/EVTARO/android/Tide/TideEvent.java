/*
 * Holds one predicted event (tide extreme, slack, mark, sun or moon) with its time, type and
 * level, and turns the type plus the isCurrent flag into classification tests and display strings.
 * The corrected time and level are kept beside the uncorrected ones. Every switch-based method
 * reads eventType, which the no-argument constructor leaves null, so it must be assigned before
 * those methods run.
 */
package com.EVTARO.android.Tide;

public class TideEvent //Defines a tide event
{
   public TideEvent()
   {
      eventTime = 0;
      // Gives each instance its own level wrapper so that val() can be read without a null check;
      // eventType and moonPhase keep Java defaults (null and 0).
      eventLevel = new NullablePredictionValue();
      isCurrent = false;
      uncorrectedEventTime = 0;
      uncorrectedEventLevel = new NullablePredictionValue();
      Global.setProfilerInfo(Global.pTIDEEVENT);
   }

   public TideEvent(TideEvent te)
   {
      eventTime = te.eventTime;
      eventType = te.eventType;
      // Builds new wrappers around the source's _pv values, so the copy and the original never
      // share a level object.
      eventLevel = new NullablePredictionValue(te.eventLevel._pv);
      isCurrent = te.isCurrent;
      moonPhase = te.moonPhase;
      uncorrectedEventTime = te.uncorrectedEventTime;
      uncorrectedEventLevel = new NullablePredictionValue(te.uncorrectedEventLevel._pv);
      Global.setProfilerInfo(Global.pTIDEEVENT);
   }

   public boolean isSunMoonEvent()
   {
      boolean found;
      switch(eventType)
      {
         case sunrise: 
         case sunset: 
         case moonrise: 
         case moonset: 
         case newmoon: 
         case firstquarter: 
         case fullmoon: 
         case lastquarter:
            found = true;
            break;
         default:
            found = false;
            break;
      }
      
      return found;
   }
   
   public boolean isMaxMinEvent()
   {
      boolean found;
      switch(eventType)
      {
         case max:
         case min:
         found = true;
            break;
         default:
            found = false;
            break;
      }
      
      return found;
   }   
   

   /**
    * True only for a current whose extreme is the weaker one, which longDescription names Min Ebb
    * or Min Flood; for example, a max at level -0.4 returns true, and a max at +0.4 returns false.
    */
   public boolean isMinCurrentEvent()
   {
      boolean found;
      switch(eventType)
      {
         case max:
            // The test is strict, so a current max at exactly 0.0 returns false here, while
            // longDescription calls it Max Flood because it uses >= 0.
            if (isCurrent && (eventLevel.val() < 0.0))
              found = true;
            else
               found = false;
            break;
         case min:
            if (isCurrent && (eventLevel.val() > 0.0))
               found = true;
            else
               found = false;
             break;
         default:
            found = false;
            break;
      }
      
      return found;      
   }
   
   public String longDescription()
   {
      String descr;
      switch(eventType)
      {
         case max:
            if (isCurrent)
               if (eventLevel.val() >= 0.0)
                  descr = "Max Flood"; 
               else
                  descr = "Min Ebb";
            else
               descr = "High Tide";
            break;
         case min:
            if (isCurrent)
               if (eventLevel.val() <= 0.0)
                  descr = "Max Ebb";
               else
                  descr = "Min Flood";
            else
               descr = "Low Tide";
            break;
         case slackrise: descr = "Slack, Flood Begins"; break;
         case slackfall: descr = "Slack, Ebb Begins"; break;
         // For currents, the sign of the level picks ebb or flood, and a level of exactly zero
         // means flow is just beginning.
         case markrise:
            if (isCurrent)
               if (eventLevel.val() < 0.0)
                  descr = "Mark, Ebb Decreasing";
               else if (eventLevel.val() > 0.0)
                  descr = "Mark, Flood Increasing";
               else
                  descr = "Mark, Flood Begins";
            else
               descr = "Mark Rising";
            break;
         case markfall:
            if (isCurrent)
               if (eventLevel.val() < 0.0)
                  descr = "Mark, Ebb Increasing";
               else if (eventLevel.val() > 0.0)
                  descr = "Mark, Flood Decreasing";
               else
                  descr = "Mark, Ebb Begins";
            else
               descr = "Mark Falling";
            break;
         case sunrise: descr = "Sunrise"; break;
         case sunset: descr = "Sunset"; break;
         case moonrise: descr = "Moonrise"; break;
         case moonset: descr = "Moonset"; break;
         case newmoon: descr = "New Moon"; break;
         case firstquarter: descr = "First Quarter"; break;
         case fullmoon: descr = "Full Moon"; break;
         case lastquarter: descr = "Last Quarter"; break;
         default:
         {
            assert(false);
            descr = null;   //Satisfy compiler
            break;
         }
      }
      
      return descr;
   }
   
   /**
    * Only slack, mark, moonrise, moonset and the four moon phases have short labels; max, min,
    * sunrise and sunset reach the default, which returns null when assertions are disabled.
    */
   public String shortDescription()
   {
      String descr;
      switch(eventType)
      {
         case slackrise: case slackfall: descr = "Slack";break;
         case markrise: case markfall: descr = "Mark";break;
         case moonrise: descr = "Mrise";break;
         case moonset: descr = "Mset";break;
         case newmoon: descr = "New";break;
         case firstquarter: descr = "1st/4";break;
         case fullmoon: descr = "Full";break;
         case lastquarter: descr = "3rd/4";break;
         default:
         {
            assert(false);
            descr = null;   //Satisfy compiler
            break;
         }
      }
      
      return descr;
   }
   
   /**
    * Only the text format writes anything, so any other format returns an empty string; raw output
    * is eventTime, a space, then the level, for example 1000 and 1.5 give "1000 1.5".
    */
   public String print(Mode mode, Format form, Station station)
   {
      String text_out = "";
      String levelPrint = "";
      switch(mode)
      {
         case plain:
            switch(form)
            {
               case text:
               {
                  // Only non-sun/moon events get the extra leading space; because levelPrint stays
                  // empty, plain output is that space, two spaces, then the long description.
                  if (!isSunMoonEvent())
                  {  //Normal tide event display
                     text_out += ' ';
                  }
                  text_out += levelPrint;
                  text_out += "  ";
                  text_out += longDescription();
                  break;
               }
               default: assert(false);
            }
            break;
         case mediumRare:
            switch(form)
            {
               case text:
               {
                  text_out += ' ';
                  text_out += eventLevel.val();
                  break;
               }
               default: assert(false);
            }
            break;
         case raw:
            switch(form)
            {
               case text:
               {
                  text_out += eventTime;
                  text_out += ' ';
                  text_out += eventLevel.val();
                  break;
               }
               default: assert(false);
            }
            break;
         default: assert(false);
      }
      return text_out;
   }

   //Data fields
   public long eventTime;    //The local tide time of this event
   public EventType eventType;    //The type of event
   public NullablePredictionValue eventLevel;     //The water level
   /**
    * Switches max and min between the tide names (High/Low Tide) and the current names (flood/ebb)
    * in longDescription.
    */
   public boolean isCurrent;       //Is this an NOS_type current prediction?
   public int moonPhase;         //Moon phase
   /**
    * Kept next to eventTime so that the calculated value stays available after eventTime is
    * corrected.
    */
   public long uncorrectedEventTime;    //The calculated tide time of this event
   public NullablePredictionValue uncorrectedEventLevel;      //The calculated water level
}
