/*
 * Keeps a secondary index on one column of a table as an order-statistic B-tree in a file of fixed
 * 1024-byte blocks, mapping sorted positions to row indexes. Each node stores up to 92 row indexes
 * together with child block ids and the entry count of every child subtree, so a position is found
 * by summing counts on the way down. Column values are not stored; they are fetched from the table
 * through the accessors last passed to insertRow, findPosition or findPositionGT. Rows are added
 * either by value (insertRow) or at a given sorted position (flush with position/row pairs); both
 * paths split full nodes and grow a new root when a split reaches the top. Lookups turn a value
 * into a position (findPosition, findPositionGT, indexOf) or a position into a row index
 * (convertToRow, convertToRows).
 */
package so.kernel.core.db.fs.io.nio;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import so.kernel.core.db.Row;
import so.kernel.core.db.fs.FSTable;
import so.kernel.core.db.fs.io.RowsDataAccessor;
import so.kernel.core.db.fs.io.RowsIndexAccessor;
import so.kernel.core.db.fs.io.SIndexAccessor;
import so.kernel.core.db.utl.TreeMapIntInt;

public class SIndexAccessorNIOBTree1 extends IndexNIOAccessor implements SIndexAccessor 
{
  /**
   * Block id k starts at byte 8+(k-1)*1024 (see setId), and Node() derives the next id from the
   * file size by shifting right 10 bits.
   */
  private final static int BLOCK_SIZE=1024;
  /**
   * The first 8 bytes of the file are a header: the root block id at offset 0 and the head of the
   * free-block list at offset 4.
   */
  private final static int BLOCK_START=8;
  /**
   * Block layout: byte 0 holds n, bytes 1 to 3 the parent block id, and 11-byte items follow from
   * byte 4.
   */
  private final static int PARENT_START=1;
  /**
   * Node() also uses this value as the file-header offset where the free-list head is written.
   */
  private final static int ITEM_START=4;
  /**
   * Item layout: a 3-byte child id at offset 0, a 4-byte subtree entry count at 3 and a 4-byte row
   * index at 7.
   */
  private final static int PTR_OFF=0;
  private final static int COUNT_OFF=3;
  private final static int ENTRY_OFF=7;
  private final static int ITEM_SIZE=11;
  /**
   * A full node takes 4+92*11 bytes plus the trailing child id and count (7 bytes), 1023 in all,
   * so it fits in one block; n is stored in a single byte.
   */
  private final static int N=92;
  /**
   * Written over a new or reused block so every child id, count and n reads as 0 until the node is
   * flushed.
   */
  private final static byte[] ZERO_BUFFER=new byte[BLOCK_SIZE];
  public SIndexAccessorNIOBTree1(File dir,FSTable table,int scolumn)
  {
    super(new File(dir,table.getSIndex(scolumn)));
    this.scolumn=scolumn;
  }
  private final int scolumn;
  private int rootBlockId=0;
  private TreeMapIntInt elementsInSubBlock;
  /**
   * One direct buffer is shared as scratch for every block and header write; it exists only after
   * openImpl has run.
   */
  private ByteBuffer buf;
  protected void openImpl() throws IOException
  {
    super.openImpl();
    buf=ByteBuffer.allocateDirect(BLOCK_SIZE);
    // A file no longer than the header holds no tree, so root stays null and the first insert
    // creates it.
    if(getChannel().size()>BLOCK_START)
    {
      in.setPosition(0);
      int nid=in.getInt();
      // A root id of 0 means the tree is empty.
      if(nid!=0)
      {
        root=new Node(nid,null);
      }
      freeNodeId=in.getInt();
    }
  }
  /**
   * Orders values with null after every non-null one and a non-Comparable first argument after
   * anything; for example comp(null,5) gives 1 and comp(5,null) gives -1.
   */
  private int comp(Object o1,Object o2)
  {
    if(o1==null||o2==null)
    {
      return o1==o2?0:(o1==null?1:-1);
    }
    if(o1 instanceof Comparable)
    {
      return ((Comparable)o1).compareTo(o2);
    }      
    return 1;
  }
  /**
   * Reads the stored value of this column at data position pos and compares the row's value
   * against it, row value first.
   */
  private int compRow(FSTable table,RowsDataAccessor rd,int pos,Row row) throws IOException
  {
    Object val=rd.getValue(table,pos,scolumn);
    return comp(row.get(scolumn),val);
  }
  /**
   * Null-safe equality through equals; indexOfImpl uses it to confirm a match that comp alone only
   * orders.
   */
  protected boolean eq(Object e1,Object e2)
  {
    return e1==null&&e2==null||e1!=null&&e1.equals(e2);
  }
  /**
   * The search value is the first argument, so a positive result means val sorts after the entry
   * at index.
   */
  private int compareEntry(Node node,int index,Object val) throws IOException
  {
    Object rval=node.getEntryValue(index);
    return comp(val,rval);
  }
  /**
   * Wraps a possibly null child or parent so the weak caches can hold "no node": a WeakReference
   * to null could not be told apart from a cleared one.
   */
  private static class EntryNode 
  {
    private final Node node;
    EntryNode(Node node)
    {
      this.node=node;
    }
  }
  /**
   * Wraps a possibly null column value for the same reason, so a null value stays cached instead
   * of being reloaded every time.
   */
  private static class EntryVal
  {
    private final Object value;
    EntryVal(Object value)
    {
      this.value=value;
    }
  }
  /**
   * One index item: the row index, which is what goes to disk, plus the column value held only
   * weakly so the garbage collector may drop it.
   */
  private class Entry
  {
    private int rowIndex;
    private WeakReference value;
    Entry(int rowIndex)
    {
      this.rowIndex=rowIndex;
    }
    Entry(int rowIndex,Object value)
    {
      this.rowIndex=rowIndex;
      this.value=new WeakReference(new EntryVal(value));
    }
    /**
     * When the value was dropped or never set, maps the row index to a data position through ri
     * and reads the column through rd, using table, rd and ri as last set; they are null before
     * any insertRow or findPosition call.
     */
    Object getValue() throws IOException
    {
      EntryVal rval=null;
      if(value==null||(rval=(EntryVal)value.get())==null)
      {
        int rdPos=ri.getPosition(rowIndex);
        Object val=rd.getValue(table,rdPos,scolumn);
        rval=new EntryVal(val);
        value=new WeakReference(rval);
      }
      return rval.value;
    }
  }
  /**
   * In-memory view of one block with two layers: weak arrays (nodes, entries, parent) cache items
   * read on demand, while strong arrays (fNodes, fEntries, fParent, counts) are filled by prepare
   * before an edit and held until flush writes the block. Getters prefer the strong arrays when
   * present.
   */
  protected class Node
  {
    private int id;
    private long pos;
    private int n=0;
    WeakReference nodes[]=new WeakReference[N+1];
    WeakReference entries[]=new WeakReference[N];
    int counts[];
    WeakReference parent;
    EntryNode fNodes[];
    Entry fEntries[];
    EntryNode fParent;
    /**
     * Allocates a block, taking the head of the free list when there is one and appending at the
     * end of the file otherwise.
     */
    Node() throws IOException
    {
      boolean newBlock=false;
      if(freeNodeId!=0)
      {
        id= freeNodeId;
        setId(id);
         
        // A free block keeps the id of the next free block in its parent field; that id becomes
        // the new list head and is written back to header offset 4.
        in.setPosition(pos+1);
        int nid=((in.get()&0xff)<<16)|((in.get()&0xff)<<8)|(in.get()&0xff);
        freeNodeId=nid;
        in.free();
        buf.clear();
        buf.putInt(freeNodeId);
        buf.flip();
        getChannel().write(buf,ITEM_START);
      }
      else
      {
        newBlock=true;
        // Example: a file of 8+3*1024 = 3080 bytes gives 3080>>10 = 3, so the new id is 4 at
        // offset 3080, the end of the file; an empty file gives id 1 at offset 8.
        long size=getChannel().size();
        int nid=(int) ((size&0xFFFFFFFFFL)>>10);
        setId(nid+1);
      }
      // The whole block is zeroed on disk, so its parent, children and counts read as 0 until the
      // first flush.
      n=0;
      in.free();
      buf.clear();
      buf.put(ZERO_BUFFER);
      buf.flip();
      getChannel().write(buf,pos);
    }
    /**
     * Reads only n; items, children and parent are loaded lazily when first asked for.
     */
    Node(int id) throws IOException
    {
      setId(id);
      in.setPosition(pos);
      n=in.get();
    }
    /**
     * The parent is cached only weakly and is read back from block bytes 1 to 3 once dropped.
     */
    Node(int id,Node parent) throws IOException
    {
      setId(id);
      in.setPosition(pos);
      n=in.get();
      this.parent=new WeakReference(new EntryNode(parent));
    }          
    
    private void setId(int id)
    {
      this.id=id;
      // Ids start at 1 because id 0 marks "no node" in child and parent fields.
      this.pos=BLOCK_START+((id-1)<<10);
    }
    private Entry loadEntry(int index) throws IOException
    {
      Entry e=null;
      if(entries[index]==null||(e=(Entry)entries[index].get())==null)
      {
        // Only the row index is on disk; the Entry's value is fetched later from the table.
        in.setPosition(pos+ITEM_START+index*ITEM_SIZE+ENTRY_OFF);
        int rIndex=in.getInt();
        e=new Entry(rIndex);
        entries[index]=new WeakReference(e);
      }
      return e;
    }
    private EntryNode loadNode(int index) throws IOException
    {
      EntryNode node=null;
      if(nodes[index]==null||(node=(EntryNode)nodes[index].get())==null)
      {
        in.setPosition(pos+ITEM_START+index*ITEM_SIZE+PTR_OFF);
        // Block ids are stored as 3 big-endian bytes, so at most 16777215 blocks can be addressed.
        int nid=((in.get()&0xff)<<16)|((in.get()&0xff)<<8)|(in.get()&0xff);
        if(nid==0)
        {
          node=new EntryNode(null);
        }
        else
        {
          // The child is built with this node as its cached parent, which saves a read when
          // walking back up.
          node=new EntryNode(new Node(nid,this));              
        }
        nodes[index]=new WeakReference(node);
      }
      return node;
    }
    private EntryNode loadParent() throws IOException
    {
      EntryNode node=null;
      if(parent==null||(node=(EntryNode)parent.get())==null)
      {
        in.setPosition(pos+PARENT_START);
        int nid=((in.get()&0xff)<<16)|((in.get()&0xff)<<8)|(in.get()&0xff);
        if(nid==0)
        {
          node=new EntryNode(null);
        }
        else
        {
          node=new EntryNode(new Node(nid));
        }
        parent=new WeakReference(node);
      }
      return node;
    }
    private int loadCount(int index) throws IOException
    {
       in.setPosition(pos+ITEM_START+index*ITEM_SIZE+COUNT_OFF);
       return in.getInt();
    }
    /**
     * Copies into the strong arrays whatever is missing: slots 0 to n-1 plus the trailing child
     * and count at n. It reads by the current n, so it must run before n changes, which setN
     * ensures.
     */
    private void prepare() throws IOException
    {
      if(fParent==null)
      {
        fParent=loadParent();
      }
      boolean lcounts=counts==null;
      boolean lnodes=fNodes==null;
      boolean lentries=fEntries==null;
      if(lnodes||lcounts||lentries)
      {
        if(lnodes)
        {
          fNodes=new EntryNode[N+1];
        }
        if(lcounts)
        {
          counts=new int[N+1];
        }
        if(lentries)
        {
          fEntries=new Entry[N];
        }
        for(int i=0;i<n;i++)
        {
          if(lnodes)
          {
            fNodes[i]=loadNode(i);
          }
          if(lcounts)
          {
            counts[i]=loadCount(i);
          }
          if(lentries)
          {
            fEntries[i]=loadEntry(i);
          }
        }
        if(lnodes)
        {
          fNodes[n]=loadNode(n);
        }
        if(lcounts)
        {
          counts[n]=loadCount(n);
        }
      }      
    }
    int getN()
    {
      return n;
    }
    /**
     * Prepares only when n really changes, so the slots are loaded under the old n.
     */
    void setN(int n) throws IOException
    {
      if(this.n!=n)
      {
        prepare();
        this.n=n;
      }
    }
    Object getEntryValue(int index) throws IOException
    {
      Entry e=fEntries!=null?fEntries[index]:loadEntry(index);
      return e.getValue();
    }
    Entry getEntry(int index) throws IOException
    {
      return fEntries!=null?fEntries[index]:loadEntry(index);
    }
    /**
     * The weak cache is updated as well, so the entry stays reachable after flush clears fEntries.
     */
    void setEntry(int index,Entry e) throws IOException
    {
      prepare();
      fEntries[index]=e;
      entries[index]=new WeakReference(e);
    }       
    Node getNode(int index) throws IOException
    {
      EntryNode node=fNodes!=null?fNodes[index]:loadNode(index);
      return node.node;
    }
    void setNode(int index,Node node) throws IOException
    {
      prepare();
      fNodes[index]=new EntryNode(node);
      nodes[index]=new WeakReference(fNodes[index]);
    }
    Node getParent() throws IOException
    {
      EntryNode node=fParent!=null?fParent:loadParent();
      return node.node;
    }
    /**
     * While the node is being edited (fParent set) the change stays in memory for flush to write;
     * otherwise the 3-byte parent id is written straight into block bytes 1 to 3.
     */
    void setParent(Node node) throws IOException
    {
      if(fParent!=null)
      {
        fParent=new EntryNode(node);
        parent=new WeakReference(fParent);
      }
      else
      {
        parent=new WeakReference(new EntryNode(node));
        in.free();
        int nid=(node==null?0:node.id);
        buf.clear();
        buf.put((byte)((nid>>16)&0xff));
        buf.put((byte)((nid>>8)&0xff));
        buf.put((byte)(nid&0xff));
        buf.flip();
        getChannel().write(buf,pos+PARENT_START);
      }
    }
    /**
     * counts is filled once for slots 0 to n and is kept after flush, so later reads and setCount
     * work from memory.
     */
    int getCount(int index) throws IOException
    {
      if(counts==null)
      {
        counts=new int[N+1];
        for(int i=0;i<=n;i++)
        {
          counts[i]=loadCount(i);
        }
      }
      return counts[index];
    }
    void setCount(int index,int val) throws IOException
    {
      prepare();
      counts[index]=val;
    }
    /**
     * Opens a gap by shifting entries index..m-1 and children and counts index+1..m up one slot,
     * leaving entry index and child index+1 to be overwritten. Example index 1, m 3: entry 2 goes
     * to 3 and 1 to 2, child 3 to 4 and 2 to 3. With m=n the top child lands at n+1, so n must be
     * below N.
     */
    void moveUp(int index,int m) throws IOException
    {
      prepare();
      for(int i=m;i>index;i--)
      {
        entries[i]=entries[i-1];
        nodes[i+1]=nodes[i];
        counts[i+1]=counts[i];
        fEntries[i]=fEntries[i-1];
        fNodes[i+1]=fNodes[i];
      }
    }
    private void saveNode(ByteBuffer buf,Node node) throws IOException
    {
      int nid=(node==null?0:node.id);
      buf.put((byte)((nid>>16)&0xff));
      buf.put((byte)((nid>>8)&0xff));
      buf.put((byte)(nid&0xff));
    }
    /**
     * Writes n, the parent, n items, then the trailing child and count: for n=1 that is 1+3+11+7 =
     * 22 bytes, and later bytes of the block are left as they were. It relies on prepare having
     * run, which each setter does; it then clears the strong arrays except counts, so the next
     * edit reloads through prepare.
     */
    private void flush() throws IOException
    {
      in.free();
      buf.clear();
      buf.put((byte)n);
      saveNode(buf,fParent.node);
      for(int i=0;i<n;i++)
      {
        saveNode(buf,fNodes[i].node);
        buf.putInt(counts[i]);
        buf.putInt(fEntries[i].rowIndex);
      }
      saveNode(buf,fNodes[n].node);
      buf.putInt(counts[n]);
      buf.flip();
      getChannel().write(buf,pos);
      fNodes=null;
      fEntries=null;
      fParent=null;
    }
  }
  /**
   * Head of the free-block list, read in openImpl; 0 when the list is empty.
   */
  private int freeNodeId=0;
  /**
   * Binary search for the first slot whose entry value is greater than the entry's value, so equal
   * values are placed after existing ones. Example with values 10,20,20,30: 20 gives 3, 5 gives 0
   * and 40 gives 4, which is n.
   */
  protected int searchNodeGT(Node node,Entry entry) throws IOException
  {
    if(node==null) return 0;
    int n=node.getN();
    if(n==0) return 0;
    Object val=entry.getValue();
    int s=0;
    int e=n-1;
    int m,cmp;    
    while(s<=e)
    {
      m=(s+e)>>1;        
      cmp=compareEntry(node,m,val);
      if(cmp>=0)
      {
        s=m+1;
      }
      else
      {
        e=m-1;
      }
    }
    return s;
  }
  /**
   * Returns the slot of an entry equal to the entry's value when one is hit, otherwise the first
   * slot whose value is greater.
   */
  private int searchNode(Node node,Entry entry) throws IOException
  {
    if(node==null) return 0;
    int n=node.getN();
    if(n==0) return 0;
    Object val=entry.getValue();
    int s=0;
    int e=n-1;
    int m,cmp;    
    while(s<=e)
    {
      m=(s+e)>>1;        
      cmp=compareEntry(node,m,val);
      if(cmp>0)
      {
        s=m+1;
      }
      else if(cmp<0)
      {
        e=m-1;
      }
      else
      {
        return m; 
      }
    }
    return s;
  }

  /**
   * Counts the entries in a subtree as n plus the stored count of each child; null or empty nodes
   * give 0.
   */
  private int computeNodeCount(Node node) throws IOException
  {
    if(node==null) return 0;
    int n=node.getN();
    if(n==0) return 0;
    int count=n;
    for(int i=0;i<=n;i++)
    {
      count+=node.getCount(i);
    }
    return count;
  }
  /**
   * Null while the tree is empty; whenever a new root is made its id is written to file offset 0.
   */
  private Node root;
  /**
   * Returns true when the entry was placed inside node's subtree; false tells the caller to place
   * y[0], with x[0] as its right child, in its own slot. Below a leaf the entry itself is handed
   * up with no child, so it lands in the leaf.
   */
  protected boolean insertImpl(Node node,Entry e,Node x[],Entry y[]) throws IOException 
  {
    if(node==null)
    {
      x[0]=null;
      y[0]=e;
      return false;
    }
    else
    {
      int index=searchNodeGT(node,e);
      return insertImpl(node,index,e,x,y);
    }
  }
  /**
   * After descending into child index there are three cases: the child absorbed the entry, this
   * node has room for the handed-up entry, or this node is full and splits.
   */
  private boolean insertImpl(Node node,int index,Entry e,Node x[],Entry y[]) throws IOException
  {
    {
      int n;
      if(insertImpl(node.getNode(index),e,x,y))
      {
        // The child's subtree gained exactly one entry.
        node.setCount(index,node.getCount(index)+1);
        node.flush();
        return true;
      }
      else if((n=node.getN())<N)
      {
        node.moveUp(index,n);
        node.setEntry(index,y[0]);
        node.setNode(index+1,x[0]);
        if(x[0]!=null) x[0].setParent(node);
        n++;
        node.setN(n);
        // Both neighbouring counts are recomputed because a split below moved part of child index
        // into x[0].
        node.setCount(index,computeNodeCount(node.getNode(index)));
        node.setCount(index+1,computeNodeCount(node.getNode(index+1)));
        node.flush();
        return true;
      }
      else  
      {
        // node is full: split it and pass the middle entry and the new node up
        Node nFinal=x[0];
        Entry eFinal=y[0];
        int ncFinal=-1;
        // The new entry goes among the existing slots, so the last entry, the last child and its
        // count are saved first: moveUp with m=N-1 overwrites them. They become the (N+1)th entry
        // and the last child of the overfull sequence.
        if(index<N)
        {
          eFinal=node.getEntry(N-1);
          nFinal=node.getNode(N);
          ncFinal=node.getCount(N);
          node.moveUp(index,N-1);
          node.setEntry(index,y[0]);
          node.setNode(index+1,x[0]);
          if(x[0]!=null) x[0].setParent(node);
          node.setCount(index,computeNodeCount(node.getNode(index)));
          node.setCount(index+1,computeNodeCount(node.getNode(index+1)));
        }
        else
        {
          // The new entry goes after all others, so eFinal and nFinal already hold y[0] and x[0],
          // and only the count of child N, split below, needs recomputing.
          node.setCount(index,computeNodeCount(node.getNode(index)));
        }
        Node nNode=new Node();
        // With h=46 this node keeps entries 0 to 45, entry 46 moves up, and the new node gets
        // entries 47 to 91 plus eFinal: 46+1+46 = 93 = N+1 entries.
        int  h=N/2;
        int nn=0;
        for(int i=h+1;i<N;i++)
        {
          nNode.setEntry(nn,node.getEntry(i));
          nNode.setNode(nn,node.getNode(i));
          // Moved children get nNode as parent; setParent writes straight to a child's block
          // unless that child is being edited.
          if(nNode.getNode(nn)!=null) nNode.getNode(nn).setParent(nNode);
          nNode.setCount(nn,node.getCount(i));
          nn++;
        }
        nNode.setNode(nn,node.getNode(N));
        if(nNode.getNode(nn)!=null) nNode.getNode(nn).setParent(nNode);
        nNode.setCount(nn,node.getCount(N));
        nNode.setEntry(nn,eFinal);
        nNode.setNode(nn+1,nFinal);
        if(nFinal!=null) nFinal.setParent(nNode);        
        // ncFinal is still -1 only in the index==N case, where nFinal's subtree must be counted.
        if(ncFinal==-1) ncFinal=computeNodeCount(nNode.getNode(nn+1));
        nNode.setCount(nn+1,ncFinal);
        nn++;
        nNode.setN(nn);
        x[0]=nNode;
        // The middle entry is read before setN(h) drops it from the node's range.
        y[0]=node.getEntry(h);
        node.setN(h);
        node.flush();
        nNode.flush();
        return false;
      }
    }       
  }
  /**
   * On an empty tree insertImpl returns false with b[0]=e and a[0]=null, so the first root is a
   * leaf holding only e; later a false result means the root split and a new root of one entry is
   * made above it.
   */
  protected void insert(Entry e) throws IOException
  {
    Node a[]=new Node[1];
    Entry b[]=new Entry[1];
    if(!insertImpl(root,e,a,b))
    {
      Node oldRoot=root;
      root=new Node();
      root.setNode(0,oldRoot);
      if(oldRoot!=null) oldRoot.setParent(root);
      root.setCount(0,computeNodeCount(oldRoot));
      root.setEntry(0,b[0]);
      root.setNode(1,a[0]);
      if(a[0]!=null) a[0].setParent(root);
      root.setCount(1,computeNodeCount(a[0]));
      root.setN(1);
      root.flush();
      // The new root id goes to header offset 0 so openImpl finds it again.
      buf.clear();
      buf.putInt(root.id);
      buf.flip();
      getChannel().write(buf,0);
    }
  }
  /**
   * Finds the child whose range holds sindex: child i covers count to count+counts[i]-1 and entry
   * i sits at count+counts[i]. A sindex equal to that entry position also goes into child i, so
   * the new entry lands before entry i. Example with start 0 and counts[0]=3: sindex 0 to 3 go to
   * child 0, entry 0 is at 3 and child 1 starts at 4.
   */
  protected boolean insertImpl(Node node,int start,int sindex,Entry e,Node x[],Entry y[]) throws IOException
  {
    if(node==null)
    {
      x[0]=null;
      y[0]=e;
      return false;
    }
    else
    {
      int count=start;
      for(int i=0;i<node.n;i++)
      {
        int ncount=count+node.getCount(i);
        if(count<=sindex&&sindex<=ncount)
        {
          return insertImpl(node,count,i,sindex,e,x,y);
        }
        count=ncount+1;
      }
      if(count<=sindex&&sindex<=count+node.getCount(node.n))
      {
        return  insertImpl(node,count,node.n,sindex,e,x,y);
      }
      // Reached when sindex lies past the end of this subtree.
      throw new RuntimeException("Alert ");
    }    
  }
  /**
   * Same three cases as the value-based version; the child's first position is passed down as
   * start.
   */
  private boolean insertImpl(Node node,int start,int index,int sindex,Entry e,Node x[],Entry y[]) throws IOException
  {
    {
      int n;
      if(insertImpl(node.getNode(index),start,sindex,e,x,y))
      {
        node.setCount(index,node.getCount(index)+1);
        node.flush();
        return true;
      }
      else if((n=node.getN())<N)
      {
        node.moveUp(index,n);
        node.setEntry(index,y[0]);
        node.setNode(index+1,x[0]);
        if(x[0]!=null) x[0].setParent(node);
        n++;
        node.setN(n);
        node.setCount(index,computeNodeCount(node.getNode(index)));
        node.setCount(index+1,computeNodeCount(node.getNode(index+1)));          
        node.flush();
        return true;
      }
      else  
      {
        // node is full: split it and pass the middle entry and the new node up
        Node nFinal=x[0];
        Entry eFinal=y[0];
        int ncFinal=-1;
        if(index<N)
        {
          eFinal=node.getEntry(N-1);
          nFinal=node.getNode(N);
          ncFinal=node.getCount(N);
          node.moveUp(index,N-1);
          node.setEntry(index,y[0]);
          node.setNode(index+1,x[0]);
          if(x[0]!=null) x[0].setParent(node);
          node.setCount(index,computeNodeCount(node.getNode(index)));
          node.setCount(index+1,computeNodeCount(node.getNode(index+1)));
        }
        else
        {
          node.setCount(index,computeNodeCount(node.getNode(index)));
        }
        Node nNode=new Node();
        int  h=N/2;
        int nn=0;
        for(int i=h+1;i<N;i++)
        {
          nNode.setEntry(nn,node.getEntry(i));
          nNode.setNode(nn,node.getNode(i));
          if(nNode.getNode(nn)!=null) nNode.getNode(nn).setParent(nNode);
          nNode.setCount(nn,node.getCount(i));
          nn++;
        }
        nNode.setNode(nn,node.getNode(N));
        if(nNode.getNode(nn)!=null) nNode.getNode(nn).setParent(nNode);
        nNode.setCount(nn,node.getCount(N));
        nNode.setEntry(nn,eFinal);
        nNode.setNode(nn+1,nFinal);
        if(nFinal!=null) nFinal.setParent(nNode);
        if(ncFinal==-1) ncFinal=computeNodeCount(nNode.getNode(nn+1));
        nNode.setCount(nn+1,ncFinal);
        nn++;
        nNode.setN(nn);
        x[0]=nNode;
        y[0]=node.getEntry(h);
        node.setN(h);
        nNode.flush();
        node.flush();
        return false;
      }
    }       
  }
  
  /**
   * The entry gets no value here; Entry.getValue loads it from the table when a comparison needs
   * it.
   */
  private void insert(int sindex,int rowIndex) throws IOException
  {
    Node a[]=new Node[1];
    Entry b[]=new Entry[1];
    Entry e=new Entry(rowIndex);
    if(!insertImpl(root,0,sindex,e,a,b))
    {
      Node oldRoot=root;
      root=new Node();
      root.setNode(0,oldRoot);
      if(oldRoot!=null) oldRoot.setParent(root);
      root.setCount(0,computeNodeCount(oldRoot));
      root.setEntry(0,b[0]);
      root.setNode(1,a[0]);
      if(a[0]!=null) a[0].setParent(root);
      root.setCount(1,computeNodeCount(a[0]));
      root.setN(1);
      root.flush();
      buf.clear();
      buf.putInt(root.id);
      buf.flip();
      getChannel().write(buf,0);
    }
  }  
  /**
   * Returns the in-order position of an entry equal to target at or after fromIndex, or -1. count
   * is the position of the first item under child i and ncount that of entry i; children and
   * entries lying wholly before fromIndex are skipped.
   */
  protected int indexOfImpl(Node node,int start,Object target,int fromIndex,boolean first) throws IOException
  {
    if(node==null)
    {
      return -1;
    }
    else
    {
      int count=start;
      int n=node.getN();
      for(int i=0;i<n;i++)
      {
        int ncount=count+node.getCount(i);
        if(fromIndex<ncount)
        {
          int cmp=compareEntry(node,i,target);
          // With first set, an equal entry at this level returns its position at once, before its
          // left child is searched.
          if(first&&cmp==0)
          {
            if(eq(target,node.getEntryValue(i)))
            {
              return ncount;
            }
          }
          // When target sorts at or before entry i a match can only be in child i or entry i; if
          // strictly before, nothing to the right can match, so the child's result, even -1, ends
          // the search.
          if(cmp<=0) //check on left
          {
            int rval=indexOfImpl(node.getNode(i),count,target,fromIndex,first);
            if(rval!=-1||cmp<0)
            {
              return rval;
            }
          }
        }
        count=ncount;
        int ncount1=count+1;
        // Entry i is at position count and is tested only if fromIndex does not pass it.
        if(fromIndex<ncount1)
        {
          if(eq(target,node.getEntryValue(i)))
          {
            return count;
          }          
        }
        count=ncount1;
      }
      int ncount=count+node.getCount(n);
      if(fromIndex<ncount)
      {
        return indexOfImpl(node.getNode(n),count,target,fromIndex,first);
      }
    }
    return -1;
  }
  /**
   * Returns the position of the first entry, from fromIndex on, whose value is greater than
   * target, or the end of the subtree when there is none. Example: one leaf 10,20,20,30, target
   * 20, fromIndex 0: entries 0 to 2 do not compare less, count reaches 3, entry 3 is greater, and
   * the null left child returns start 3.
   */
  protected int lastIndexOfImpl(Node node,int start,Object target,int fromIndex) throws IOException
  {
    if(node==null)
    {
      // Below a leaf the answer is the position where the walk has reached.
      return start;
    }
    else
    {
      int count=start;
      int n=node.getN();
      for(int i=0;i<n;i++)
      {
        int ncount=count+node.getCount(i);
        if(fromIndex<=ncount)
        {
          int cmp=compareEntry(node,i,target);
          if(cmp<0) //check on left
          {
            return lastIndexOfImpl(node.getNode(i),count,target,fromIndex);
          }
        }
        count=ncount+1;
      }
      int ncount=count+node.getCount(n);
      if(fromIndex<ncount)
      {
        return lastIndexOfImpl(node.getNode(n),count,target,fromIndex);
      }
      return ncount;
    }
  }
  /**
   * Returns the entry at in-order position target, or null when target is outside this subtree;
   * for a leaf under start 5 with n=3, positions 5, 6 and 7 are entries 0, 1 and 2.
   */
  protected Entry getEntryImpl(Node node,int start,int target) throws IOException
  {
    if(node==null)
    {
      return null;
    }
    else
    {
      int count=start;
      for(int i=0;i<node.n;i++)
      {
        int ncount=count+node.getCount(i);
        if(count<=target&&target<ncount) //check on left
        {
          return getEntryImpl(node.getNode(i),count,target);
        }
        count=ncount;
        ncount=count+1;
        if(count<=target&&target<ncount)
        {
          return node.getEntry(i);
        }
        count=ncount;
      }
      if(count<=target&&target<count+node.getCount(node.n))
      {
        return getEntryImpl(node.getNode(node.n),count,target);
      }
    }
    return null;
  }
  /**
   * Same walk as getEntryImpl, but returns the node holding the position and puts the slot in
   * retval[0], as a starting point for next.
   */
  protected Node getNodeImpl(Node node,int start,int target,int retval[]) throws IOException
  {
    if(node==null)
    {
      return null;
    }
    else
    {
      int count=start;
      for(int i=0;i<node.n;i++)
      {
        int ncount=count+node.getCount(i);
        if(count<=target&&target<ncount) //check on left
        {
          return getNodeImpl(node.getNode(i),count,target,retval);
        }
        count=ncount;
        ncount=count+1;
        if(count<=target&&target<ncount)
        {
          retval[0]=i;
          return node;
        }
        count=ncount;
      }
      if(count<=target&&target<count+node.getCount(node.n))
      {
        return getNodeImpl(node.getNode(node.n),count,target,retval);
      }
    }
    return null;
  }
  /**
   * This is an in-order successor walk. It descends to the leftmost leaf of the next child, or
   * climbs to the parent by matching the child node by block id and continues from that slot. It
   * returns null when no successor is found.
   */
  private Entry next(Node node[],int index[]) throws IOException
  {
    if(node[0]==null)
    {
      return null;
    }
    else
    {
      index[0]++;
      if(index[0]<=node[0].n)
      {
        Node p=node[0];
        int i=index[0];
        Node p1;
        while((p1=p.getNode(i))!=null)
        {
          p=p1;
          i=0;
        }
        boolean found=(p!=node[0]);
        node[0]=p;
        index[0]=i;
        // After a descent p is a leaf whose entry 0 is the successor; without one, an index equal
        // to n means the node is used up and the walk climbs.
        if(found||index[0]<node[0].n)
        {
          return node[0].getEntry(index[0]);
        }
      }
      Node p=node[0].getParent();
      Node pn=null;
      if(p!=null)
      {
        for(int i=0;i<=p.n;i++)
        {
          // The child is matched by block id because nodes reloaded through the weak caches are
          // different objects for the same block.
          if((pn=p.getNode(i))!=null&&pn.id==node[0].id)
          {
             node[0]=p;
             index[0]=i;
             if(i<p.n) return p.getEntry(i);
             // Coming from the last child the parent has no entry after it, so the recursion steps
             // past p.n and climbs again.
             return next(node,index);
          }
        }
      }
    }
    return null;
  }

  private Entry getEntry(int index) throws IOException
  {
    return getEntryImpl(root,0,index);
  }
  
  /**
   * Records table, rd and ri for later value loads, then inserts by value, after any equal values;
   * the row index is returned unchanged.
   */
  public int insertRow(FSTable table,RowsDataAccessor rd,RowsIndexAccessor ri,Row row,int rowIndex,int rows) throws IOException 
  {
    this.table=table;
    this.rd=rd;
    this.ri=ri;
    Object val=row.get(scolumn);
    Entry e=new Entry(rowIndex,val);
    insert(e);
    return rowIndex;
  }
  public int insertRow(FSTable table,RowsDataAccessor rd,RowsIndexAccessor ri,Object values[],int rowIndex,int rows) throws IOException
  {
    this.table=table;
    this.rd=rd;
    this.ri=ri;
    Object val=values[scolumn];
    Entry e=new Entry(rowIndex,val);
    insert(e);
    return rowIndex;
  }

  public int indexOf(Object o)throws IOException 
  {
    return indexOf(o,0);
  }
  /**
   * Relies on table, rd and ri set by an earlier insertRow or find call; returns -1 when no equal
   * value is found.
   */
  public int indexOf(Object o,int fromIndex) throws IOException
  {
    return indexOfImpl(root,0,o,fromIndex,false);
  }
  public int lastIndexOf(Object o)throws IOException 
  {
    return lastIndexOf(o,0);
  }
  /**
   * Returns the position of the first value greater than o, as lastIndexOfImpl computes it.
   */
  public int lastIndexOf(Object o,int startIndex) throws IOException
  {
    return lastIndexOfImpl(root,0,o,startIndex);
  }
  private FSTable table;
  private RowsDataAccessor rd;
  private RowsIndexAccessor ri;

  /**
   * An empty table (epos 0) returns 0 without touching the tree; otherwise spos is the lowest
   * position searched, and the time taken is added to bsearch in milliseconds.
   */
  public int findPosition(FSTable table, RowsDataAccessor rdAccessor,RowsIndexAccessor riAccessor, Row row,int spos,int epos) throws IOException
  {
    
    if(epos==0) return 0;
    Object val=row.get(scolumn);
    this.table=table;
    this.rd=rdAccessor;
    this.ri=riAccessor;
    long s=System.currentTimeMillis();
    try
    {
      return indexOfImpl(root,0,val,spos,true);
    }
    finally
    {
      long e=System.currentTimeMillis();
      bsearch+=(e-s);
    }
  }
  /**
   * Returns the position of the first value greater than val from spos on, as the slot where rows
   * holding val end.
   */
  public int findPositionGT(FSTable table, RowsDataAccessor rd, RowsIndexAccessor ri, Object val,int spos,int epos) throws IOException
  {
    if(epos==0) return 0;
    this.table=table;
    this.rd=rd;
    this.ri=ri;
    long s=System.currentTimeMillis();
    try
    {
      return lastIndexOfImpl(root,0,val,spos);
    }
    finally
    {
      long e=System.currentTimeMillis();
      bsearch+=(e-s);
    }
  }

  protected long getRowIndexPos(int row) 
  {
    throw new UnsupportedOperationException();
  }
  /**
   * Maps a sorted position to its row index; a position outside the tree raises IOException.
   */
  public int convertToRow(int srow) throws IOException
  {
    Entry e=getEntry(srow);
    if(e==null) 
    {
      e=getEntry(srow);
      throw new IOException("Not found "+srow);
    }
    return e.rowIndex;
  }
  public int[] convertToRows(int[] srows) throws IOException
  {
    int rval[]=new int[srows.length];
    for(int i=0;i<rval.length;i++)
    {
      rval[i]=convertToRow(srows[i]);
    }
    return rval;
  }
  public int[] convertToRows(int start,int len) throws IOException
  {
    int rval[]=new int[len];
    int index[]=new int[1];
    Node node[]=new Node[1];
    // The start position is located once, then next walks successors, so each further position
    // needs no descent from the root.
    node[0]=getNodeImpl(root,0,start,index);
    if(node[0]==null) throw new IOException("Not found "+start);
    Entry e=node[0].getEntry(index[0]);
    rval[0]=e.rowIndex;
    for(int i=1;i<len;i++)
    {
      e=next(node,index);
      if(e==null) throw new IOException("Not found "+(start+i));
      rval[i]=e.rowIndex;
    }
    return rval;
  }

  public void init(int rows) throws IOException
  {
  }
  public void add(int rindex) throws IOException
  {
  }
  public void append(int sindex,int rows)  throws IOException
  {
    throw new UnsupportedOperationException();
  }
  private long bsearch=0,flush=0;
  /**
   * Applies the buffered pairs and prints the running bsearch and flush totals to standard output.
   */
  public void flush(int sindex[][],int rows) throws IOException
  {    
    long s=System.currentTimeMillis();
    try
    {
      flush1(sindex,rows);
    }
    finally
    {
      long e=System.currentTimeMillis();
      flush+=(e-s);
      System.out.println("bsearch = "+bsearch+"ms     flush="+flush+"ms");
    }
  }
  /**
   * Checks that positions 0 to rows-1 all exist and that their values never decrease under comp,
   * printing each gap or out-of-order pair; it returns true when rd was never set.
   */
  private boolean test(int rows) throws IOException
  {
    if(rd!=null)
    {
      Entry e=getEntry(0);
      if(e==null)
      {
        System.out.println("Cannot find index 0"); 
        StringBuffer sb=new StringBuffer();
        return false;
      }
      Object oval=e.getValue();
      boolean error=false;
      for(int i=1;i<rows;i++)
      {
        e=getEntry(i);
        if(e==null) 
        {
          System.out.println("Cannot find index "+i);
          error=true;  
        }
        else
        {
          Object val=e.getValue();
          int cmp=comp(oval,val);
          if(cmp>0)
          {
            System.out.println("the index "+(i-1)+" is greater than "+i+" oldvalue="+oval+" value="+val);
            error=true;
          }
          oval=val;
        }
        
      }
      return !error;
    }
    return true;
  }
  /**
   * Each pair is {sorted position, row index}, applied in array order, so each position refers to
   * the tree after the earlier pairs; a RuntimeException such as the one for an out-of-range
   * position dumps the tree before being rethrown.
   */
  private void flush1(int sindex[][],int rows) throws IOException
  {
    for(int i=0;i<sindex.length;i++)
    {
      try
      {
        insert(sindex[i][0],sindex[i][1]);
      }
      catch(RuntimeException e)
      {
        System.out.println("error in inserting of index "+sindex[i][0]+" i="+i+" rindex="+sindex[i][1]);
        StringBuffer sb=new StringBuffer();
        print(sb,root,0,0);
        System.out.println("STree "+sb.toString());
        throw e;
      }
    }
  }
  private void insertTabs(StringBuffer sb,int tab)
  {
    for(int i=0;i<tab;i++)
    {
      sb.append(' ');
    }
  }

  /**
   * Builds a nested text dump with each entry's position and row index, plus its value when ri is
   * set.
   */
  private void print(StringBuffer sb,Node node,int start,int tab)  throws IOException
  {
    sb.append('\n');
    insertTabs(sb,tab);
    sb.append('{');
    if(node!=null) 
    {
      int count=start;
      sb.append("s=").append(start).append(" n=").append(node.n);
      for(int i=0;i<node.n;i++)
      {
        int ncount=count+node.getCount(i);
        sb.append('\n');
        insertTabs(sb,tab+1);
        sb.append("count[").append(i).append("]=").append(node.getCount(i));
        if(node.getNode(i)!=null)
        {
          sb.append('\n');
          insertTabs(sb,tab+1);
          sb.append("node[").append(i).append("]");
          print(sb,node.getNode(i),count,tab+3);
        }
        count=ncount;
        ncount=count+1;
        sb.append('\n');
        insertTabs(sb,tab+1);
        sb.append("entry[").append(i).append("]={");
        Entry e=node.getEntry(i);
        sb.append("i=").append(count).append(",ro=").append(e.rowIndex);
        if(ri!=null)
        {
          sb.append(",val=").append(""+e.getValue());
        }
        sb.append('}');
        count=ncount;
      }
      sb.append('\n');
      insertTabs(sb,tab+1);
      sb.append("count[").append(node.n).append("]=").append(node.getCount(node.n));
      if(node.getNode(node.n)!=null)
      {
        sb.append('\n');
        insertTabs(sb,tab+1);
        sb.append("node[").append(node.n).append("]\n");
        print(sb,node.getNode(node.n),count,tab+3);
      }
      
    }
    sb.append('}');
  }

  /**
   * Has no body; blocks are written by Node.flush as inserts change them.
   */
  public void flush() throws IOException
  {
    
  }

   
}
