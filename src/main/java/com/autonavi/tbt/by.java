/*
 * Listens for telephony changes and copies each reading into fields of the bw object passed at
 * construction: cell location with a timestamp, an in-service flag with two integers parsed from a
 * string, and a signal level in dBm. Each callback swallows any exception and then passes the
 * event to the base listener.
 */
package com.autonavi.tbt;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

final class by extends PhoneStateListener
{
  private bw owner;

  private by(bw owner)
  {
    this.owner = owner;
  }

  by(bw owner, byte marker)
  {
    this(owner);
  }

  public final void onCellLocationChanged(CellLocation location)
  {
    try
    {
      // The timestamp is written before the location, so t marks when the latest cell change
      // arrived.
      owner.t = System.currentTimeMillis();
      owner.x = location;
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
        // k is set before parsing, so a bad or short string leaves k true while o and p keep their
        // earlier values.
        owner.k = true;
        String[] parts = bw.access$4100(owner.b);
        owner.o = Integer.parseInt(parts[0]);
        owner.p = Integer.parseInt(parts[1]);
      }
      else
      {
        owner.k = false;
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
      if (owner.i)
      {
        owner.j = strength.getCdmaDbm();
      }
      else
      {
        // GSM reports ASU; 99 means unknown, otherwise convert to dBm
        owner.j = strength.getGsmSignalStrength();
        // Example: ASU 20 gives 20 * 2 - 113 = -73 dBm; an ASU of 99 stores -1.
        if (owner.j == 99)
          owner.j = -1;
        else
          owner.j = owner.j * 2 - 113;
      }
      super.onSignalStrengthsChanged(strength);
    }
    catch (Exception e)
    {
    }
  }
}
