package com.xiaomi.mitv.middleware.soundbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Computes 32-bit checksums from a 256-entry lookup table, one byte at a time. Results are held in
 * a long as unsigned values from 0 to 0xFFFFFFFF.
 */
public class DfuCrc {  
private static final long[] revCrcTable;
  
  static  
  {  
    // The entries are 32-bit values written as signed int literals. The negative ones therefore
    // carry sign-extended upper bits in the long, which revCrcUpdate strips off.
    long[] table = new long[256];
    revCrcTable = table;
           
    table[0] = 0L;  
    table[1] = -613349823L;  
    table[2] = 1838353091L;  
    table[3] = -1226699646L;  
    table[4] = -618261114L;  
    table[5] = 5706695L;  
    table[6] = -1229643963L;  
    table[7] = 1841568004L;  
    table[8] = 1832725837L;  
    table[9] = -1236522228L;  
    table[10] = 11413390L;  
    table[11] = -606133809L;  
    table[12] = -1239729973L;  
    table[13] = 1835679370L;  
    table[14] = -611831288L;  
    table[15] = 16331849L;  
    table[16] = -629515622L;  
    table[17] = 17521883L;  
    table[18] = -1209446311L;  
    table[19] = 1821922840L;  
    table[20] = 22826780L;  
    table[21] = -634566307L;  
    table[22] = 1825523167L;  
    table[23] = -1212267618L;  
    table[24] = -1220053033L;  
    table[25] = 1815507350L;  
    table[26] = -623608556L;  
    table[27] = 27622229L;  
    table[28] = 1818321489L;  
    table[29] = -1223662576L;  
    table[30] = 32663698L;  
    table[31] = -628920621L;  
    table[32] = 1871033205L;  
    table[33] = -1259031244L;  
    table[34] = 35043766L;  
    table[35] = -647512073L;  
    table[36] = -1264343309L;  
    table[37] = 1876074674L;  
    table[38] = -651121616L;  
    table[39] = 37857905L;  
    table[40] = 45653560L;  
    table[41] = -641099655L;  
    table[42] = 1865127163L;  
    table[43] = -1269132614L;  
    table[44] = -643920962L;  
    table[45] = 49253887L;  
    table[46] = -1274183299L;  
    table[47] = 1870432060L;  
    table[48] = -1241519633L;  
    table[49] = 1854861230L;  
    table[50] = -663952596L;  
    table[51] = 52290925L;  
    table[52] = 1859779689L;  
    table[53] = -1247217112L;  
    table[54] = 55244458L;  
    table[55] = -667160341L;  
    table[56] = -658324318L;  
    table[57] = 62112483L;  
    table[58] = -1252929951L;  
    table[59] = 1847642144L;  
    table[60] = 65327396L;  
    table[61] = -661268635L;  
    table[62] = 1853348839L;  
    table[63] = -1257841242L;  
    table[64] = -552900886L;  
    table[65] = 75129003L;  
    table[66] = -1298633687L;  
    table[67] = 1776904808L;  
    table[68] = 70087532L;  
    table[69] = -547588819L;  
    table[70] = 1774090671L;  
    table[71] = -1295024146L;  
    table[72] = -1305064537L;  
    table[73] = 1766280678L;  
    table[74] = -542817948L;  
    table[75] = 81020709L;  
    table[76] = 1762680353L;  
    table[77] = -1302243232L;  
    table[78] = 75715810L;  
    table[79] = -537767261L;  
    table[80] = 91307120L;  
    table[81] = -570410447L;  
    table[82] = 1759655603L;  
    table[83] = -1282199310L;  
    table[84] = -564712970L;  
    table[85] = 86388663L;  
    table[86] = -1278991563L;  
    table[87] = 1756702068L;  
    table[88] = 1749815613L;  
    table[89] = -1287841924L;  
    table[90] = 98507774L;  
    table[91] = -559014465L;  
    table[92] = -1284897605L;  
    table[93] = 1746600698L;  
    table[94] = -554103176L;  
    table[95] = 92801081L;  
    table[96] = -1332816481L;  
    table[97] = 1811928030L;  
    table[98] = -585244836L;  
    table[99] = 107796765L;  
    table[100] = 1806221337L;  
    table[101] = -1327905192L;  
    table[102] = 104581850L;  
    table[103] = -582300517L;  
    table[104] = -575407918L;  
    table[105] = 113442451L;  
    table[106] = -1340018159L;  
    table[107] = 1800533072L;  
    table[108] = 110488916L;  
    table[109] = -572200171L;  
    table[110] = 1795614615L;  
    table[111] = -1334320682L;  
    table[112] = 1794412293L;  
    table[113] = -1316648636L;  
    table[114] = 124224966L;  
    table[115] = -602504313L;  
    table[116] = -1311597949L;  
    table[117] = 1789107394L;  
    table[118] = -599683008L;  
    table[119] = 120624641L;  
    table[120] = 130654792L;  
    table[121] = -591879159L;  
    table[122] = 1784326283L;  
    table[123] = -1322537270L;  
    table[124] = -588269618L;  
    table[125] = 127840655L;  
    table[126] = -1317225203L;  
    table[127] = 1779284812L;  
    table[128] = 1701301141L;  
    table[129] = -1105801772L;  
    table[130] = 150258006L;  
    table[131] = -746207465L;  
    table[132] = -1102979565L;  
    table[133] = 1697699922L;  
    table[134] = -741157680L;  
    table[135] = 144954001L;  
    table[136] = 140175064L;  
    table[137] = -752099175L;  
    table[138] = 1707731995L;  
    table[139] = -1095177638L;  
    table[140] = -746785954L;  
    table[141] = 135132447L;  
    table[142] = -1091569251L;  
    table[143] = 1704919004L;  
    table[144] = -1088581361L;  
    table[145] = 1684838222L;  
    table[146] = -762405940L;  
    table[147] = 167746957L;  
    table[148] = 1681622153L;  
    table[149] = -1085635896L;  
    table[150] = 162041418L;  
    table[151] = -757495797L;  
    table[152] = -769606590L;  
    table[153] = 156350979L;  
    table[154] = -1078741375L;  
    table[155] = 1690480832L;  
    table[156] = 151431620L;  
    table[157] = -763908219L;  
    table[158] = 1687528199L;  
    table[159] = -1075534522L;  
    table[160] = 182614240L;  
    table[161] = -778862943L;  
    table[162] = 1735488035L;  
    table[163] = -1140820894L;  
    table[164] = -775656090L;  
    table[165] = 179661607L;  
    table[166] = -1135122523L;  
    table[167] = 1730568676L;  
    table[168] = 1742689709L;  
    table[169] = -1129425940L;  
    table[170] = 172777326L;  
    table[171] = -784508625L;  
    table[172] = -1124515797L;  
    table[173] = 1736984170L;  
    table[174] = -781563160L;  
    table[175] = 169561257L;  
    table[176] = -795336070L;  
    table[177] = 199828539L;  
    table[178] = -1123342151L;  
    table[179] = 1719283448L;  
    table[180] = 197015548L;  
    table[181] = -791727683L;  
    table[182] = 1714240831L;  
    table[183] = -1118028930L;  
    table[184] = -1113256137L;  
    table[185] = 1725172086L;  
    table[186] = -801765900L;  
    table[187] = 189203381L;  
    table[188] = 1719868081L;  
    table[189] = -1108206352L;  
    table[190] = 185602162L;  
    table[191] = -798943693L;  
    table[192] = -1167282817L;  
    table[193] = 1629334334L;  
    table[194] = -671111236L;  
    table[195] = 210674173L;  
    table[196] = 1632286969L;  
    table[197] = -1170489672L;  
    table[198] = 215593530L;  
    table[199] = -676809605L;  
    table[200] = -682524622L;  
    table[201] = 203458163L;  
    table[202] = -1161655567L;  
    table[203] = 1639156912L;  
    table[204] = 209163700L;  
    table[205] = -687434763L;  
    table[206] = 1642372983L;  
    table[207] = -1164601034L;  
    table[208] = 1612117989L;  
    table[209] = -1150815836L;  
    table[210] = 226884902L;  
    table[211] = -688587929L;  
    table[212] = -1154424221L;  
    table[213] = 1614930978L;  
    table[214] = -693901152L;  
    table[215] = 231927521L;  
    table[216] = 220977832L;  
    table[217] = -698688279L;  
    table[218] = 1622724715L;  
    table[219] = -1144400342L;  
    table[220] = -703738066L;  
    table[221] = 226281839L;  
    table[222] = -1147222547L;  
    table[223] = 1626325932L;  
    table[224] = -706142710L;  
    table[225] = 244848715L;  
    table[226] = -1199958839L;  
    table[227] = 1661670024L;  
    table[228] = 248449932L;  
    table[229] = -708964915L;  
    table[230] = 1666974031L;  
    table[231] = -1205008626L;  
    table[232] = -1194052793L;  
    table[233] = 1671771398L;  
    table[234] = -716752508L;  
    table[235] = 238436293L;  
    table[236] = 1676814017L;  
    table[237] = -1199366016L;  
    table[238] = 241249282L;  
    table[239] = -720360893L;  
    table[240] = 261309584L;  
    table[241] = -723369263L;  
    table[242] = 1644187219L;  
    table[243] = -1183758318L;  
    table[244] = -726314730L;  
    table[245] = 264525655L;  
    table[246] = -1188668459L;  
    table[247] = 1649892756L;  
    table[248] = 1655597533L;  
    table[249] = -1176539236L;  
    table[250] = 255681310L;  
    table[251] = -733190817L;  
    table[252] = -1182237605L;  
    table[253] = 1660516890L;  
    table[254] = -736397672L;  
    table[255] = 258633945L;  
  }  

 
  /**
   * Folds one byte into the running value. The top byte of crc selects the table entry, the
   * remaining bits move up by 8, and the data byte is XORed into the freed low byte.
   */
  private static long revCrcUpdate(long crc,long data) {  
    // Bits 24-31 of crc select the entry, so the index is always 0-255 as long as crc stays within
    // 32 bits.
    int pos = (int) ((crc>>24)&0x000000FF);
    crc = ((crc<<8)^(revCrcTable[pos])^data);
    // Without this mask, the shift and the negative table entries would leave bits above 31 set.
    // The value would then no longer be an unsigned 32-bit result.
    crc &= 0xFFFFFFFFL;
   return crc; 
  }  
  
 
  /**
   * Walks the array in pairs from the end, but keeps each pair in forward order. For bytes b0..b5
   * the order is b4, b5, b2, b3, b0, b1. The length must be even. With an odd length, the last
   * step reads data[-1] and throws ArrayIndexOutOfBoundsException. An empty array returns 0.
   */
  protected static long crc(final byte[] data) {
      long crc = 0x00000000;
      for (int i = data.length; i > 0; i-=2) {
          crc = revCrcUpdate(crc, data[i-2] & 0x000000FF);
          crc = revCrcUpdate(crc, data[i-1] & 0x000000FF);         
      }
      return crc;
  }
  
  
  protected static long fileCrc(File file) throws IOException {
	  // The four extra leading bytes make the buffer length file length + 4. crc() needs an even
	  // length, so the file length must be even too. The cast to int limits the file size to
	  // Integer.MAX_VALUE - 4 bytes.
	  byte[] buf = new byte[(int)file.length() + 4];
	  FileInputStream fi = new FileInputStream(file);	 
	  try {
		  fi.read(buf, 4, (int)file.length());
	  } finally {
		  fi.close();
	  }
	  
	  // the file contents are preceded by four 0xFF bytes
	  buf[3] = (byte) 0xFF;
	  buf[2] = (byte) 0xFF;
	  buf[1] = (byte) 0xFF;
	  buf[0] = (byte) 0xFF;
	  
	  // Because crc() works from the end of the array, the four 0xFF prefix bytes are folded in
	  // last, after all file contents.
	  return crc(buf);
  }
}
