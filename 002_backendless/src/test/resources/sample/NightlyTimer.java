/*
 * Sample timer whose annotation holds its schedule as a single-quoted JSON-like string; each run
 * prints one line to standard output.
 */
package sample;

import com.backendless.servercode.annotation.BackendlessTimer;
import com.backendless.servercode.handler.TimerHandler;

@BackendlessTimer("{'startDate':1700000000000,'frequency':{'schedule':'daily'},'timername':'nightly'}")
public class NightlyTimer extends TimerHandler {
  @Override
  public void execute() {
    System.out.println("nightly timer ran");
  }
}
