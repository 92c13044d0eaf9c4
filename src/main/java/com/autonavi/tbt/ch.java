package com.autonavi.tbt;

public final class ch extends Thread
{
  private bk a;

  ch(bk owner)
  {
    a = owner;
  }

  public final void run()
  {
    try
    {
      while (a.k)
      {
        bk.access$3900(a, a.D, 1, System.currentTimeMillis());
        try
        {
          sleep(a.p);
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
