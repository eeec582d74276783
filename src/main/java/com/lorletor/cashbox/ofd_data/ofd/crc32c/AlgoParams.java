package com.lorletor.cashbox.ofd_data.ofd.crc32c;

/**
 * Represents parameters of a particular CRC algorithm.
 *
 */
public class AlgoParams
{
    /**
     * User-friendly name of the CRC algorithm
     */
    public String Name;
    
    /**
     * Growing coefficient of the CRC algorithm
     */
    public long Poly;
    
    /**
     * Initial value
     */
    public long Init;
    
    /**
     * true if the input bytes should be reflected
     */
    public boolean RefIn;
    
    /**
     * true if the calculated checksum should be reflected
     */
    public boolean RefOut;
    
    /**
     * The value that is XOR'd with the final CRC value
     */
    public long XorOut;
    
    /**
     * CRC value for the ASCII string "123456789"
     */
    public long Check;
    
    /**
     * Width in bits
     */
    public int HashSize;
    

    /**
     * Creates new instance of the parameters
     * @param algoName Name of the CRC algorithm
     * @param hashSize Length in bits of the hash
     * @param poly A growth coefficient
     * @param init Seed value, starting value or initial remainder value
     * @param refIn True if input bytes should be reflected, false otherwise
     * @param refOut True is output bytes should be reflected, false otherwise
     * @param xorOut Output will be XORed with this value
     * @param check The value that should be produced by the algorithm 
     *  when 0x31 0x32 0x33 0x34 0x35 0x36 0x37 0x38 0x39 is input
     */
    public AlgoParams(
        String algoName, 
        int hashSize, 
        long poly, 
        long init, 
        boolean refIn,
        boolean refOut, 
        long xorOut, 
        long check)
    {
        // Argument order differs from field order: name, hashSize, poly, init, refIn, refOut,
        // xorOut, check. The compiler cannot catch swapped longs or booleans. Values are stored as
        // given, with no masking to hashSize bits, so callers keep poly, init and xorOut within
        // that width.
        this.Name = algoName;
        this.Check = check;
        this.Init = init;
        this.Poly = poly;
        this.RefIn = refIn;
        this.RefOut = refOut;
        this.XorOut = xorOut;
        this.HashSize = hashSize;
    }
}
