package com.example.adapter;

public abstract interface IDName
{
  public abstract String getID();

  public abstract String getName();
}
