package com.mivorio.dev673306.app704330;

/**
 * Result callback bound to one AudioItem; it hands results to the outer activity.
 */
final class Audio224959_16 implements ResultFetcher.ResultListener{
Audio224959_16(Audio224959 outer , final AudioItem ai)
  {
    super();
    this.outer=outer;
    this.ai=ai;
  }

  private
final Audio224959 outer;

  private
final AudioItem ai;

@Override
  public
final void onResult(final ResultItem ri)
  {
    Audio224959.access$3100(outer,ai,ri);
  }

@Override
  public
final void onError(final String msg,final int id)
  {
    switch (id)
    {
    // Only error ids -3 and -1 record the message; other errors are ignored silently.
    case -3:
    case -1:
    {
      outer.lastErrorMessage=msg;
    }
      break;
    default:
      break;
    }
  }
}
