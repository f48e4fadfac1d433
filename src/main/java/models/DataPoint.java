package models;

import java.io.Serializable;

/**
 * One reading on the chart, in µT. Serializable so the chart survives recreation.
 */
public class DataPoint implements Serializable
{
  private static final long serialVersionUID = 1L;
  public final int value;

  public DataPoint(int value)
  {
    this.value = value;
  }
}
