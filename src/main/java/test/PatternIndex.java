package test;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * Simple class to search subpatterns in a input stream.
 * It tries to create a search tree for each possible start position.
 */
public class PatternIndex {
    
    public PatternIndex() {
    }
    
    /* creates all necessary index-structure.
    */
    public byte[][][] createIndex(byte[][] pattern) {
        // max 255 patterns -> 0 or ' ' can't be used
        if (pattern.length > 255) return (byte[][][])null;
        
        // sort pattern on length (longest first)
        Arrays.sort(pattern, new Comparator<byte[]>() {
                // Orders by length, longest first; patterns of equal length keep their input order
                // because Arrays.sort on objects is stable.
                public int compare(byte[] o1, byte[] o2) {
                    if (o1.length < o2.length) return 1;
                    if (o1.length > o2.length) return -1;
                    return 0;
                }
            });
        // The caller's array is sorted in place, so every pattern index stored in the result
        // refers to the sorted order. An empty pattern array throws here.
        int maxlen = pattern[0].length;
        int pilen  = pattern.length;
        
        // initial index array of pattern
        byte[] pi = new byte[pilen];
        // one entry per pattern and character position
        byte[][][] index = new byte[pattern.length][maxlen][0];
        // set initial pattern-index for first search
        for (int i = 0; i < pilen; i++) pi[i] = (byte)i;
        
        // next search need a start subset of pattern
        // starting with intial pattern-index 0=all pattern
        return _createIndex(pattern,0,pi,index,maxlen,pilen,0);
    }
    
    // pi     : patternindex just used in this search step
    // pistart: pattern-index-start to fit the subset of patterns in pi
    
    /* Search (recursiv) for pattern-index possibilities.
    */
    private byte[][][] _createIndex(byte[][] pattern, int pos, byte[] pi, byte[][][] index,int maxlen,int pilen,int pistart) {
        // all pattern as possibility (use it for the next search step)
        byte[] checked = new byte[pilen];
        // pi[pistart .. pistart+pilen-1] holds the pattern indices of the current group. Each
        // pattern that leads a group at pos gets index[p][pos] = {char, count, p, other members};
        // the other members keep an empty entry at pos.
        for (int i = 0; i < pilen; i++) {
            // my pattern cnd breaks out
            if (pattern[pi[i+pistart] & 0xFF].length <= pos) continue;
            
            // checked[0] is never set and stays 0, which equals pattern index 0; the i > 0 guard
            // keeps the first pattern of the group from being skipped.
            if (i > 0 && checked[i] == pi[i+pistart]) {
                // it matches a previous -> it can be skipped !!!
                continue;
            }
            // first check can never be skipped -> but following
            
            byte[] found = new byte[pilen+2]; // (byte positions 0...x)
            // 0-> char
            // 1-> cnt of pattern-index possibilities
            // 2-> first pattern-index possibilities
            // ...-> next pattern-index possibilities
            int cnt = 1;
            // Only later patterns are compared, since earlier ones already formed their own groups
            // at this pos.
            for (int lw = i + 1; lw < pilen; lw++) {
                if (pattern[pi[lw+pistart] & 0xFF].length <= pos) continue;
                // no break, because maybe a skipped check matches
                if (pattern[pi[i+pistart] & 0xFF][pos] != pattern[pi[lw+pistart] & 0xFF][pos]) continue;
                // collect all pattern that match
                found[2+cnt++] = pi[lw+pistart];
                // mark this pattern as already handled in this step
                checked[lw] = pi[lw+pistart];
            }
            // build the new pattern-index/possibility array
            found[0] = pattern[pi[i+pistart] & 0xFF][pos];
            // cnt counts the leader too, so the members sit at found[2 .. cnt+1].
            found[1] = (byte)cnt;
            found[2] = pi[i+pistart];
            // With the sorted patterns "1335656565"=0, "1345"=1 and "134"=2: index[0][0] =
            // {'1',3,0,1,2}, index[0][2] = {'3',1,0}, index[1][2] = {'4',2,1,2} and index[1][3] =
            // {'5',1,1}. Row 2 gets no entries.
            index[pi[i+pistart] & 0xFF][pos] = found;

            System.out.println(" i:"+pi[i+pistart]+" pos:"+pos+" cnt:"+cnt+" char:"+(char)found[0]);
            // continue with the next character position for the matching subset
            _createIndex(pattern,pos+1,found,index,maxlen,cnt,2);
        }
        // Recursion depth is at most the longest pattern's length. All results are written into
        // the shared index array, so callers need only this top-level return.
        return index;
    }

    /**
     * Returns the members of s that are absent from t, in the same {_, count, members} layout with
     * diff[0] left 0. Example: s members {0,1,2} and t members {1,2} give count 1 and member 0.
     */
    private byte[] _diff(byte[]s, byte[]t) {
        byte[] diff = new byte[s[1]+2];
        boolean found=false;
        int pos=2;
        for (int i=0; i < s[1]; i++) {
            found=false;
            for (int j=0; j < t[1]; j++) {
                if (s[i+2] == t[j+2]) {found=true; break;}
            }
            if (!found) {
                diff[pos++] = s[i+2];
            }
        }
        diff[1] = (byte)(pos-2);
        return diff;
    }
    
    
    /**
     * Static, so the visited keys and both counters are shared by all instances and never reset; v
     * grows by one entry per check.
     */
    private static Vector<String> v = new Vector<String>();
    private static int schk = 0;
    private static int fchk = 0;
    private int _checkRow(byte[] source, int row, int col, byte[][][] index, int sourcepos) {
        String chkp = "row:"+row+"/col:"+col+"/pos:"+sourcepos;
        if (v.contains(row+"/"+col+"/"+sourcepos)) {
            System.out.println("chkp:"+chkp+" "+v);
            System.exit(1);
        }
        v.addElement(row+""+col+""+sourcepos);

        // Returns 0 when the row has no entry at col, -1 when the entry's character differs from
        // source[sourcepos], and 1 when it matches.
        if (index[row].length <= col || index[row][col].length == 0) return 0;
        byte[] found = index[row][col];
        if (found[0] != source[sourcepos]) {
            fchk++;
            return -1;
        }
        schk++;
        return 1;    
    }
    
    /**
     * fp collects results: fp[0] is the count and fp[1..count] are matched pattern indices.
     * sourcepos is the last position already consumed, so checking starts at sourcepos+1. Returns
     * the position where a search ended, or -1 when stop is reached.
     */
    private int _indexOf(byte[] fp, int row, int col, byte[] source, int sourcepos, int stop, byte[][][] index) {
        // no indexed row -> use next one (return next s-position)
        if (row == index.length) {
            System.out.println("row == index.length !!!:"+sourcepos);
            return sourcepos;
        }
        // sourcepos @ stop -> no char to check here -> maybe a possible subpattern found
        if (sourcepos+1 == stop) {
            myprint(row,"Stream end, check if act pattern also end");
            // only a pattern without a further char can end here
            if ((index[row].length <= col) || (index[row][col].length == 0)) {
                myprint(row,"Stream end, check if act pattern also end");
                System.out.println(" found:"+row+" cnt:"+fp[0]);
                fp[0]++;
                fp[fp[0]]=(byte)row;
                return sourcepos;
            }
        }
            
        // loop the pattern-index 
        int i = sourcepos+1;
        while (i < stop) {
            myprint(row,"++i++ "+i+" sourcepos:"+sourcepos+" row:"+row+" stop:"+stop);
            // check col possibilities direct -> returns what happen
            int stat = _checkRow(source, row, col, index, i);
            myprint(row,"s["+i+"]:"+(char)source[i]+" row:"+row+" col:"+col+" -> "+stat);
            // At column 0 each source position is tried against every row in turn. Rows that lead
            // no group at column 0 give 0 and move on to the next row. After the last row, row
            // wraps to 0 and i advances.
            if (col == 0) {
                // first char (pos 0) has to be checked exactly
                // no match -> check next pattern-index on pos=0
                if (stat == 1) {
                    // pos == 0 matches -> so check all for pos=1
                    _indexOf(fp,row,col+1,source,i,stop,index); 
                    
                } else {
                    // check new row on position 0
                    if (row+1==index.length) row = 0; else {
                        row++;
                        // retry same pos till matches found
                        i--;
                    }
                }
                // we found something -> return pos
                if (fp[0] > 0) return i;
                
            } else {
                if (stat == -1) {
                    // a matching pattern ends at this place
                    // and maybe another pattern could also fit
                    byte[] olfound = index[row][col-1];

                    // ************ complete what ends here
                    myprint(row,"olfound.length:"+olfound.length);
                    // Members of the col-1 group that did not stay in this row's col group are
                    // handled here. Those leading their own group at col are searched again from
                    // this position; the rest are recorded in fp.
                    if (olfound.length > 0 && olfound[1] != index[row][col][1]) {
                        myprint(row,"olfound.length:"+olfound.length+" olfound[1]:"+olfound[1]+" index[row][col][1]:"+index[row][col][1]);
                        byte[] diff = _diff(olfound,index[row][col]);
                        byte[] tmp  = diff;
                        // these pattern has been checked and found
                        // but the pattern are greater -> so we have
                        // to remember the comparison step
                        myprint(row,"diff-cnt:"+diff[1]);
                        for (int j = 0; j < diff[1]; j++) {
                            // diff could matches the next
                            if (index[diff[j+2] & 0xFF][col].length != 0) {
                                olfound = index[diff[j+2] & 0xFF][col];
                                
                                // new thread from here
                                myprint(row,"start new tree row:"+diff[j+2]);
                                // Passing i-1 makes the new search check source[i] itself at
                                // column col.
                                _indexOf(fp,diff[j+2] & 0xFF,col,source,i-1,stop,index);
                                
                                // remove new check tree (could be more than one)
                                tmp = _diff(tmp,olfound);
                            }
                        }
                        // finished where diff works and matches before
                        for (int j = 0; j < tmp[1]; j++) {
                                fp[0]++;
                                fp[fp[0]]=tmp[j+2];
                                System.out.println("found ending row:"+tmp[j+2]);
                        }
                    }
                    // no more check on s needed
                    return i;
                    
    
                } else if (stat == 1) {                
                    // look for loosing a pattern but also for new one to match
                    byte[] olfound = index[row][col-1];
                    byte[] diff=null;
                    // could be the last char to match -> so check if col has remaining found
                    // if yes -> this can't end here !!
                    if (i+1 == stop) {
                        // On the last source position the row only counts as found when it has no
                        // entry at column col+1.
                        myprint(row,"next stops");
                        // there are still pattern where this could match
                        if ((index[row].length > col+1) && (index[row][col+1].length != 0)) {
                            if (olfound.length == 0) {
                                // there is a found on col+1 but no old found on col-1 -> so use col+1
                                myprint(row,"Stream end, but no old found -> check next col");
                                olfound = index[row][col+1];
                                diff = _diff(index[row][col],olfound);
                            }
                        } else {
                            // could end here -> so mark the index
                            myprint(row,"Stream end, check if act pattern also end");
                            System.out.println(" found:"+row+" cnt:"+fp[0]);
                            fp[0]++;
                            fp[fp[0]]=(byte)row;
                        }
                    } 
                    
                    // ************ complete what ends here
                    if (olfound.length > 0 && olfound[1] != index[row][col][1]) {
                        myprint(row,"1) check if one pattern ends cnt-old/next:"+olfound[1]+" cnt-act:"+index[row][col][1]);
                        // diff may already hold the result computed against column col+1 above.
                        if (diff == null) diff = _diff(olfound,index[row][col]);
                        byte[] tmp  = diff;

                        // these pattern has been checked and found
                        // but the pattern are greater -> so we have
                        // to jump the comparison step
                        myprint(row,"diff-cnt:"+diff[1]);
                        for (int j = 0; j < diff[1]; j++) {
                            // diff could matches the next
                            if (index[diff[j+2] & 0xFF][col].length != 0) {
                                olfound = index[diff[j+2] & 0xFF][col];
                                // remove new check tree (could be more than one)
                                tmp = _diff(tmp,olfound);
                            }
                        }
                        // finished where diff works and matches before
                        for (int j = 0; j < tmp[1]; j++) {
                                fp[0]++;
                                fp[fp[0]]=tmp[j+2];
                                System.out.println("found ending row:"+tmp[j+2]);
                        }
                    }
                    
                    // matched all -> go to the next checkpos for the same pattern-index
                    col++;
                    
                } else if (stat == 0) { // we are behind the pattern-length -> found the complete pattern
                    // Column col lies past the row's last entry, so the source matched all of the
                    // row's characters up to col-1.
                    System.out.println("xxxxs found:"+row+" cnt:"+fp[0]);
                    fp[0]++;
                    fp[fp[0]]=(byte)row;
                    
                    // no more check on s needed
                    return i;
                    
            
                }
            }
            i++;
            System.out.println("next I");
        }
        return -1; // -1 goes to end of stream
    }
    
    /**
     * Indents three spaces per row number, so nested group searches line up in the output.
     */
    private final void myprint(int i, String txt) {
        String sp = "row:"+i+" -> ";
        for (int lw = 0; lw < i; lw++) sp = sp.concat("   ");
        System.out.println(sp+txt);
    }
    
    /**
     * @param source source stream.
     * @param pattern pattern to search in source.
     * @param startPos startPosition in source.
     * @param endPos stop position in source.
     * @return -1, the result is only printed.
     */
    public int indexOf(byte[] source, byte[][] pattern, int startPos, int endPos) {
        // The index is rebuilt on every call, which sorts pattern in place first. With more than
        // 255 patterns createIndex returns null.
        byte[][][] index = createIndex(pattern);
        return indexOf(source,pattern,index,startPos,endPos);
    }
    
    /**
     * @param source source stream.
     * @param pattern pattern to search in source.
     * @param startPos startPosition in source.
     * @param endPos stop position in source.
     * @return -1, the result is only printed.
     */
    public int indexOf(byte[] source, byte[][] pattern, byte[][][] index, int startPos, int endPos) {
        // An endPos of 0 or less means the end of source; larger values are clamped to
        // source.length.
        int stop = (endPos <= 0)?source.length:endPos;
        if (stop > source.length) stop = source.length;

        
        // 0       -> cnt
        // 1 to cnt -> index in pattern
        byte[] fp = new byte[500];
        // startPos is already a matched char -> so we have to skip this
        // char (for the pattern checking -> it has already be checked !!!!)
        int p = _indexOf(fp,0,0,source,startPos-1,stop,index);
        System.out.println("source:"+(new String(source)));
        System.out.println("-------------------------");
        for (int i = 0; i < pattern.length; i++) System.out.println("Pattern ["+i+"] -> "+(new String(pattern[i])));
        System.out.println("******************* index:"+p+" found:"+fp[0]);
        // Entries index the pattern array as sorted by createIndex, not the caller's original
        // order.
        for (int i = 0; i < fp[0]; i++) {
            System.out.println("fp["+i+"]:"+fp[i+1]+" -> pattern:"+(new String(pattern[fp[i+1] & 0xFF])));
        }
        return -1;
    }
    
    public static void main(String[] args) {
            byte[] a1 = "1335656565".getBytes(); byte[] a2 = "134".getBytes(); byte[] a3 = "1345".getBytes();
                    byte[] s = "0135087589739867893579864739827598432734980".getBytes();
            
            byte[][] pattern = new byte[3][0];
        PatternIndex pi = new PatternIndex();

        
            pattern[0] = a1; pattern[1] = a2; pattern[2] = a3;
            
            // Sorts pattern in place, so pattern[1] becomes "1345" and pattern[2] becomes "134".
            pi.createIndex(pattern);
            
            pi.indexOf(s,pattern,0,s.length);

        System.out.println("Success CHK:"+schk+" Failed CHK:"+fchk+" v:"+v.size()+" source-len:"+s.length+" pattern:"+pattern.length);
    }
    
}
