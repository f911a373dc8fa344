package com.calrevex.app.wizard;

import android.annotation.SuppressLint;
import android.util.Base64;

import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.wizards.impl.AlternateServerImplementation;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.utils.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

@SuppressLint("TrulyRandom")
public class Calrevex extends AlternateServerImplementation {

	@Override
	protected String getDomain() {
		return accountServer.getText().trim();
	}

    @Override
    protected String getDefaultName() {
        return "Calrevex";
    }

    @SuppressLint("NewApi")
	@Override
	public SipProfile buildAccount(SipProfile account) {
    	Log.i(this.getClass().getName(), "buildAccount entered");
		SipProfile acc = super.buildAccount(account);
		Log.i(this.getClass().getName(), "super.buildAccount finished");
		// reg_uri, acc_id and proxies all take the trimmed server text, so whitespace around the
		// field never reaches the profile.
		acc.reg_uri = "sip:" + accountServer.getText().trim();
		acc.acc_id = "<sip:" + SipUri.encodeUser(accountUsername.getText().trim()) 
			+ "@"+accountServer.getText().trim()+">";
		acc.realm = "*";
		acc.username = getText(accountUsername);
		acc.data = getText(accountPassword);
		acc.transport = 3;
		acc.proxies = new String[] { "sip:" + getDomain() };		
		Log.i(this.getClass().getName(), "account prefs set");
		
		String message = getText(accountPassword);
        byte[] secret = null;
        
        try {
        	BigInteger modulus = 
    			new BigInteger(
    					"ECF2C05C5BBD92CB3BF7B44BB5EE28A56E42B7DCF53F18948213460D07B9B43E" + 
    					"8275A1699AAC3BC0CD6D62C6497B2DD011177EAC935C8915C3F7966590E969C4" + 
    					"D326DF518082E701F7E2A75B11656F62ADDDAC1818BC92702BB81CDE8720800154" + 
    					"C5AEDBB6412214F3C3A8570C35F9FEC7395E5054FB9A6F9E8C10CBC00B87DF",16);
        	BigInteger publicExponent =new BigInteger("10001",16);


        	KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        	RSAPublicKeySpec publicKeySpec =new RSAPublicKeySpec(modulus,publicExponent);

        	RSAPublicKey pubkey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);

            // The maximum length is (1024/8)-11
            
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            // PKCS#1 v1.5 padding is random, so the same password gives different bytes on each
            // call.
            cipher.init(Cipher.ENCRYPT_MODE, pubkey);
            // getBytes() uses the platform default charset. The padding allows at most the modulus
            // length in bytes minus 11 of input, and longer passwords throw
            // IllegalBlockSizeException, leaving secret null and storage.txt empty below.
            secret = cipher.doFinal(message.getBytes());
            
		} catch (InvalidKeyException e) {
			Log.e(this.getClass().getName(), e.getLocalizedMessage(), e);
		} catch (BadPaddingException e) {
			Log.e(this.getClass().getName(), e.getLocalizedMessage(), e);
		} catch (IllegalBlockSizeException e) {
			Log.e(this.getClass().getName(), e.getLocalizedMessage(), e);
		} catch (NoSuchPaddingException e) {
			Log.e(this.getClass().getName(), e.getLocalizedMessage(), e);
		} catch (InvalidKeySpecException e) {
			Log.e(this.getClass().getName(), e.getLocalizedMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			Log.e(this.getClass().getName(), e.getLocalizedMessage(), e);
		} 		

		Log.i(this.getClass().getName(), "key generated");
		File path = new File(CalrevexApplication.getAppContext().getFilesDir() + "/Calrevex/");
		// The mkdirs result is ignored. If the directory cannot be made, the write below fails and
		// is only logged.
		path.mkdirs();
		File file = new File(CalrevexApplication.getAppContext().getFilesDir() + "/Calrevex/", "storage.txt");
		OutputStream os = null;

		try {
			// Opening without append replaces any earlier storage.txt.
			os = new BufferedOutputStream(new FileOutputStream(file));
			// URL_SAFE alone still wraps lines, so the file holds '-' and '_' in place of '+' and
			// '/' and may contain newlines.
			if (secret != null) {
				os.write(Base64.encode(secret, Base64.URL_SAFE));
			}
			os.flush();
		} catch (IOException ex) {
			Log.e(this.getClass().getName(),ex.getLocalizedMessage(), ex);
        } finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException ex) {
					Log.e(this.getClass().getName(),ex.getLocalizedMessage(), ex);
				}
			}
		}
		Log.i(this.getClass().getName(), "key written");		
		File cookies = new File(CalrevexApplication.getAppContext().getFilesDir() + "/Calrevex/", "cookies.txt");
		File token = new File(CalrevexApplication.getAppContext().getFilesDir() + "/Calrevex/", "token.txt");
		try {
			// This runs after the write whether or not it succeeded. A failed delete returns false
			// and is not logged.
			if (cookies.exists()) cookies.delete();			
			if (token.exists()) token.delete();
		} catch (Exception ex) {
			Log.e(this.getClass().getName(),ex.getLocalizedMessage(), ex);
		}
		Log.i(this.getClass().getName(), "old files removed");
		
		return acc;
	}

	@Override
	public boolean needRestart() {
		return true;
	}
	
}
