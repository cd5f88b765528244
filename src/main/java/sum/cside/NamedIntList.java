package sum.cside;

import java.util.ArrayList;
import java.util.Iterator;

import sum.util.StringAndInt;

/**
 * List of name and ID pairs.
 */

public class NamedIntList
{
  private ArrayList<StringAndInt> entries;

  /**
   * The list is created on the first add.
   */
  public final void add( String name, int id )
  {
    if( entries == null ) {
      entries = new ArrayList<StringAndInt>();
    }
    entries.add( new StringAndInt( name, id ) );
  }

  protected StringAndInt get( int i )
  {
    return( entries.get( i ) );
  }

  /**
   * Get List of IDs.
   * @return
   */
  public final ArrayList<Integer> getIds()
  {
    // Before any add, getIds returns null, while get and size need at least one entry.
    if( entries == null ) {
      return( null );
    }
    ArrayList<Integer> result = new ArrayList<Integer>();
    Iterator<StringAndInt> it = entries.iterator();
    while( it.hasNext() ) {
      StringAndInt nai = it.next();
      result.add( nai.getInt() );
    }
    return( result );
  }

  /**
   * Size of the list.
   * @return
   */
  protected int size()
  {
    return( entries.size() );
  }

}
