/*
 * Action that turns the time since its start into a progress value from 0 to 1 and passes it to
 * interpolate on each update until it finishes.
 */
package com.galrodor.map.geomap.render;

public abstract class TimedAnimation extends Action
{
  protected long duration= 0;
  protected long startTime= -1;
  protected boolean finished= false;
  int updateCount= 0;
  public TimedAnimation(ActionNode owner)
  {
    super(owner);
    // The clock starts at construction, and restart resets only the start time, not finished.
    restart();
  }
  public void setDuration(long duration)
  {
    this.duration= duration;
  }
  public void restart()
  {
    this.startTime= System.currentTimeMillis();
  }
  protected void onFinished()
  {
  }
  @Override
  public boolean isRunning()
  {
    return !finished;
  }
  @Override
  public void update(ToggleState state, Painter p)
  {
    if (finished) return;
    updateCount++;
    long now= System.currentTimeMillis();
    long elapsed= now-startTime;
    // With duration 500 and 250 ms elapsed, progress is 0.5; at 600 ms it is clamped to 1, and
    // this is the last interpolate call.
    double progress= ((double)elapsed)/duration;
    if (progress >= 1.0) {progress= 1.0; finished= true;}
    interpolate(state, p, progress, elapsed);
  }
  public abstract void interpolate(ToggleState state, Painter p, double progress, long elapsed);
}
