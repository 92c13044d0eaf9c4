package com.autonavi.tbt;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

final class by extends PhoneStateListener
{
  private bw a;

  private by(bw owner)
  {
    a = owner;
  }

  by(bw owner, byte marker)
  {
    this(owner);
  }

  public final void onCellLocationChanged(CellLocation location)
  {
    try
    {
      a.t = System.currentTimeMillis();
      a.x = location;
      super.onCellLocationChanged(location);
    }
    catch (Exception e)
    {
    }
  }

  public final void onServiceStateChanged(ServiceState state)
  {
    try
    {
      if (state.getState() == ServiceState.STATE_IN_SERVICE)
      {
        a.k = true;
        String[] parts = bw.access$4100(a.b);
        a.o = Integer.parseInt(parts[0]);
        a.p = Integer.parseInt(parts[1]);
      }
      else
      {
        a.k = false;
      }
      super.onServiceStateChanged(state);
    }
    catch (Exception e)
    {
    }
  }

  public final void onSignalStrengthsChanged(SignalStrength strength)
  {
    try
    {
      if (a.i)
      {
        a.j = strength.getCdmaDbm();
      }
      else
      {
        // GSM reports ASU; 99 means unknown, otherwise convert to dBm
        a.j = strength.getGsmSignalStrength();
        if (a.j == 99)
          a.j = -1;
        else
          a.j = a.j * 2 - 113;
      }
      super.onSignalStrengthsChanged(strength);
    }
    catch (Exception e)
    {
    }
  }
}
