/*
 * Contract for items that expose a string ID and a display name.
 */
package com.example.adapter;

public interface IDName
{
  public String getID();

  public String getName();
}
