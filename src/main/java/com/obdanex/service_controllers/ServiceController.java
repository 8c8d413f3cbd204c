/*
 * Checks whether a client application key is valid for this service. validateKey takes the
 * application_key name from a JSON string, opens the file with that name in the signature
 * repository, reads an 8-byte salt, and decrypts the remaining bytes with PBE (SHA-1 with triple
 * DES), using the service signature from CommonData as the password. The key passes only if the
 * decrypted service_signature equals that signature and its service_sunset date is not already
 * past. Each outcome is a JSON string: key_validated true or false, or an error payload with code
 * 002.
 */
package com.obdanex.service_controllers;

import com.obdanex.session_management.CommonData;
import com.obdanex.util.AJAXUtil;
import com.obdanex.util.JsonError;
import com.obdanex.util.j2ee.JSONResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceController {

    /**
     * Checks that an incoming key is valid for correct operation
     *
     * @param signatureFileRepository
     * @param keyObject
     * @return False if incorrect otherwise true
     */
    public synchronized static String validateKey(String signatureFileRepository, String keyObject) {
        try {
            JSONObject jsonKeyObject = new JSONObject(keyObject);
            String applicationKey = jsonKeyObject.getString("application_key");
            // The path uses a backslash separator, and the name is vetted below before the file is
            // touched.
            File serviceKeyFile = new File(signatureFileRepository + "\\" + applicationKey);
            // CHECK IF FILE EXISTS IN THE SPECIFIED SIGNATURE REPOSITORY
            if (!isPlainFileName(applicationKey) || !serviceKeyFile.exists()) {
                JSONObject jsonPublicKeyObject = new JSONObject();
                jsonPublicKeyObject.put("key_validated", false);
                return JSONResponse.buildResponse(jsonPublicKeyObject.toString());
            }
            // LOAD IN THE CONTENTS OF THE SIGNATURE FILE
            FileInputStream customerServiceKeyInputStream = new FileInputStream(serviceKeyFile);
            int n = 0;
            byte[] salt = new byte[8];
            // read may fill fewer bytes than asked for, so the loop keeps reading until all 8 salt
            // bytes are in.
            for (int total = 0; total < salt.length; total += n) {
                n = customerServiceKeyInputStream.read(salt, total, salt.length - total);
            }

            // n holds the count from the last read, and -1 there means the stream ended before the
            // salt was complete.
            if (n == -1) {
                JSONObject jsonPublicKeyObject = new JSONObject();
                jsonPublicKeyObject.put("key_validated", false);
                System.out.println("The file does not contain a full salt.");
                return JSONResponse.buildResponse(jsonPublicKeyObject.toString());
            }

            // The salt and the iteration count of 100 must match the ones used to encrypt the key
            // file, or decryption fails or yields unreadable text.
            PBEParameterSpec pbeps = new PBEParameterSpec(salt, 100);
            // Create a PBE key
            PBEKeySpec pbeks = new PBEKeySpec(CommonData.getInstance().getServiceSignature().toCharArray());
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBEWITHSHA1ANDDESEDE");
            SecretKey key = skf.generateSecret(pbeks);
            Cipher cipher = Cipher.getInstance("PBEWITHSHA1ANDDESEDE");
            cipher.init(Cipher.DECRYPT_MODE, key, pbeps);
            // The cipher stream picks up where salt reading stopped, so only the bytes after the
            // salt are decrypted.
            InputStream decryptedOutputStream = new CipherInputStream(customerServiceKeyInputStream, cipher);
            BufferedReader reader = new BufferedReader(new InputStreamReader(decryptedOutputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    // Line breaks are restored as plain newlines, which the JSON parser treats as
                    // whitespace.
                    stringBuilder.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    decryptedOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Closing the cipher stream above also closes this stream, and a second close on a
            // FileInputStream has no effect.
            customerServiceKeyInputStream.close();

            JSONObject decryptedData = new JSONObject(stringBuilder.toString());
            JSONObject jsonServiceValidationObject = new JSONObject();
            // CHECK SIGNATURE MATCHES THE ONE LOADED IN
            if (!decryptedData.getString("service_signature").equals(CommonData.getInstance().getServiceSignature())) {
                jsonServiceValidationObject.put("key_validated", false);
            } else {
                // CHECK SUNSET SET DATE FOR EXPIRY
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                Date sunsetDate = formatter.parse(decryptedData.getString("service_sunset"));
                // NOW CHECK DATE
                if (sunsetDate.before(new Date())) {
                    jsonServiceValidationObject.put("key_validated", false);
                } else {
                    jsonServiceValidationObject.put("key_validated", true);
                }
            }
            return JSONResponse.buildResponse(jsonServiceValidationObject.toString());
        } catch (JSONException exception) {
            System.out.println(exception.toString());
            AJAXUtil.buildJsonResponse(true, JsonError.LoadError("002", exception.toString()));
        } catch (Exception exception) {
            System.out.println(exception.toString());
            AJAXUtil.buildJsonResponse(true, JsonError.LoadError("002", exception.toString()));
        }
        // This line is reached only after an exception, and the response carries code 002 with an
        // empty detail.
        return (AJAXUtil.buildJsonResponse(true, JsonError.LoadError("002", "")));
    }

    /**
     * Accepts a single path element only: null, empty, '.', '..' and names containing '/', '\\' or
     * ':' are rejected, and the getName comparison rejects anything the platform would still split
     * into a parent and a child.
     */
    private static boolean isPlainFileName(String name) {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
            return false;
        }
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0) {
            return false;
        }
        return new File(name).getName().equals(name);
    }

}
