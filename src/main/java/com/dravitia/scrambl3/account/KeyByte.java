/*
 * Splits a byte blob of length-prefixed records into a list and hands out records by position:
 * records 1 and 0 become the key-pair array, record 2 is PEM text turned into an EC private key
 * through Bouncy Castle, and records 3 to 5 are three session keys. The blob comes either from
 * bytes passed in or from a URL download, and the raw bytes are kept so a caller can store and
 * later rebuild the same object. parseKeys must run before any load method, and loadPem must run
 * before parsePrivateKey, because each step reads what the previous one set.
 */
package com.dravitia.scrambl3.account;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

public class KeyByte {
    private byte[] pemData;
    private ArrayList<byte[]> keyList = null;
    private byte[][] keyPairs;
    private byte[] sessionKeyA, sessionKeyB, sessionKeyC;
    private byte[] rawData;
    public PrivateKey privateKey;

    /**
     * Rebuilds from bytes already fetched; parsing here is explicit because, unlike the URL path,
     * no download step runs parseKeys.
     */
    public KeyByte(byte[] input){
        System.out.println("KeyByte::KeyByte Keys loaded from local data.");
        this.rawData = input;
        parseKeys(input);
        loadKeyPairs();
        loadPem();
        parsePrivateKey();
        loadSessionKeys();
    }

    /**
     * download reaches parseKeys through readStream, so the later load steps find keyList already
     * filled.
     */
    public KeyByte(String url) throws KeyException {
        System.out.println("KeyByte::KeyByte Fetching keys for vpn service from server " + url + "...");
        if (url.length() == 0){
            throw new KeyException("url length == 0");
        }

        download(url);

        loadKeyPairs();
        loadPem();
        parsePrivateKey();
        loadSessionKeys();

        System.out.println("KeyByte::KeyByte Keys loaded for vpn service.");
    }


    /**
     * Each byte in [begin, end) is taken as one character, so bytes '1','2' give 12; an empty
     * range or a non-digit makes Integer.parseInt throw NumberFormatException.
     */
    public static int parseNumber(byte[] key, int begin, int end){
        StringBuffer stringBuffer = new StringBuffer();
        while(begin < end) {
            stringBuffer.append((char)key[begin]);
            ++begin;
        }
        String str = stringBuffer.toString();
        System.out.println();
        System.out.println();
        int int_num = Integer.parseInt(str);
        System.out.println("int_num == " + int_num);
        return int_num;
    }

    /**
     * Reads 1024-byte chunks until read returns -1, keeps the whole body as rawData, parses it,
     * then closes the stream.
     */
    public void readStream(InputStream inputStream) throws IOException {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        byte[] byteChunk = new byte[1024];
        int n;
        while ((n = inputStream.read(byteChunk, 0, byteChunk.length)) != -1){
            byteArrayOutputStream.write(byteChunk, 0, n);
        }

        byteArrayOutputStream.flush();

        this.rawData = byteArrayOutputStream.toByteArray();

        parseKeys(rawData);
        inputStream.close();

    }

    /**
     * Turns a malformed URL or an I/O failure into the unchecked KeyException, so callers only
     * need to catch that one type.
     */
    public void download(String urlString){

        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new KeyException(e.toString());
        }

        try {
            readStream(url.openConnection().getInputStream());

        } catch (IOException e) {
            e.printStackTrace();
            throw new KeyException(e.toString());
        }

    }

    // Each entry is a decimal length line terminated by '\n', followed by that many bytes of key data.
    public void parseKeys(byte[] key){
        keyList = new ArrayList<byte[]>();

        // Example: the bytes "3\nabc2\nxy" stop the first scan at index 1, giving 3 and record
        // "abc" from indices 2 to 4; i becomes 1+3+1 = 5, the next scan stops at 6, giving 2 and
        // record "xy".
        int i = 0;
        int count = 0;
        int start = 0;
        while(i < key.length){
            count++;
            byte b = key[i];
            while(b != '\n' && i < key.length){
                i++;
                b = key[i];
            }

            int number = parseNumber(key, start, i);
            // A zero length line adds no record, so later records move down one index in keyList.
            if(number == 0) {
                System.out.println("count == 0");
                i = i + 1;
                start = i;
                continue;
            }
            byte[] tmp = new byte[number];
            for(int j = 0; j < number; ++j) {
                tmp[j] = key[j + i + 1];
            }
            keyList.add(tmp);
            i = i + number + 1;
            start = i;
        }
    }


    public byte[] getRawData(){
        return this.rawData;
    }

    public byte[][] getKeyPairs(){
        return this.keyPairs;
    }

    /**
     * Stores the records in swapped order: keyPairs[0] is record 1 and keyPairs[1] is record 0.
     */
    public void loadKeyPairs() {

        ArrayList<byte[]> temp = new ArrayList<byte[]>();
        try {

            if (keyList.size() == 0){
                throw new KeyException("key arraylist is empty");
            }
        } catch (KeyException ke ) {
            ke.printStackTrace();
            throw ke;
        }

        temp.add(keyList.get(1));
        temp.add(keyList.get(0));
        keyPairs = temp.toArray(new byte[temp.size()][]);
    }

    public void loadPem() {
        try {

            if (keyList.size() == 0){
                throw new KeyException("key arraylist is empty");
            }
        } catch (KeyException ke ) {
            ke.printStackTrace();
            throw ke;
        }

        this.pemData = keyList.get(2);

    }

    /**
     * Needs at least six records, because session keys come from indices 3, 4 and 5.
     */
    public void loadSessionKeys(){
        try {

            if (keyList.size() == 0){
                throw new KeyException("key arraylist is empty");
            }

            if(keyList.size() < 6) {
                throw new KeyException("key's size is small than 6");
            }

        } catch (KeyException ke ) {
            ke.printStackTrace();
            throw ke;
        }

        this.sessionKeyA = keyList.get(3);
        this.sessionKeyB = keyList.get(4);
        this.sessionKeyC = keyList.get(5);

    }

    /**
     * Takes the content of the first PEM block as PKCS#8 bytes for an EC key from the "BC"
     * provider; any exception is printed and swallowed, so privateKey stays null on failure.
     */
    public void parsePrivateKey() {

        PemReader reader = new PemReader(new BufferedReader(new InputStreamReader(new ByteArrayInputStream(pemData))));


        try {
            PemObject object = reader.readPemObject();
            KeyFactory fact = KeyFactory.getInstance("EC", "BC");

            PKCS8EncodedKeySpec priKeySpec = new PKCS8EncodedKeySpec(object.getContent());
            this.privateKey = fact.generatePrivate(priKeySpec);

        } catch (Exception e) {
            System.out.println("ERROR: " + e.getMessage());
            e.printStackTrace();
        }
    }

}
