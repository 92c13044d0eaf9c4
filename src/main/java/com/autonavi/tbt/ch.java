/*
 * Background loop that keeps calling a bk accessor with owner.D, 1 and the current time while
 * owner.k stays true, sleeping owner.p milliseconds between calls.
 */
package com.autonavi.tbt;

public final class ch extends Thread
{
  private bk owner;

  ch(bk owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    try
    {
      while (owner.k)
      {
        bk.access$3900(owner, owner.D, 1, System.currentTimeMillis());
        try
        {
          sleep(owner.p);
        }
        catch (Exception e)
        {
        }
      }
    }
    catch (Exception e)
    {
    }
  }
}
