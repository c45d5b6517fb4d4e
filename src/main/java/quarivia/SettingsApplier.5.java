package quarivia;

import java.awt.Color;
import javax.swing.UIManager;

// Applies the media codec, echo, noise and gain settings, then the configured look and feel and colours.
public class SettingsApplier {
    quarivia_2 applet = null;
    ConfigStore config = null;

       /**
        * Runs in a fixed order: codec list, preferred codec, PLC and audio processing, codec
        * limits and license gating, then look and feel and colours. Each try block swallows its
        * own failure. A throw leaves that step partly applied while later steps still run.
        */
       private void applyMediaSettings(){
        try{
            int nown2l=0;
            if(config.getSetting("codec").length() > 0){
                // Commas around the list let every entry, including the first and last, match the
                // ",id," searches below. Example: "PCMU,gsm" becomes ",pcmu,gsm," and then
                // ",1,3,".
                String selectedcodecstr=","+config.getSetting("codec").toLowerCase()+",";
                applet.PutToDebugLog(5, "EVENT, selected codecstr is "+selectedcodecstr); 

                // turn the codec names into codec ids; -1 stands for all/default
                selectedcodecstr=config.replaceWord(selectedcodecstr,"all","-1");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"def","-1");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"default","-1");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"pcmu","1");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"pcma","2");
                // g711 expands to two ids, so both pcmu and pcma count as selected.
                selectedcodecstr=config.replaceWord(selectedcodecstr,"g711","1,2");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"g.711","1,2");                
                selectedcodecstr=config.replaceWord(selectedcodecstr,"gsm","3");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"ilbc","4");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"g729","8");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"g.729","8");
                // When adding entries, keep the longer speex and opus names ahead of the plain
                // name they begin with.
                selectedcodecstr=config.replaceWord(selectedcodecstr,"speexuwb","7");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"speexwb","6");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"speex","5");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"opusuwb","13");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"opusswb","12");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"opuswb","11");
                selectedcodecstr=config.replaceWord(selectedcodecstr,"opus","10");
                // A -1 anywhere in the list means the per-codec preferences below are left as they
                // were. defaultCodecsState changes only from 1: to 2 with the default list, or to
                // 0 with an explicit one.
                if(selectedcodecstr.indexOf(",-1,")>=0){
                    nown2l=1;    
                    if(ConfigStore.defaultCodecsState==1) ConfigStore.defaultCodecsState=2;
                }else{
                    if(ConfigStore.defaultCodecsState==1) ConfigStore.defaultCodecsState=0;
                }
                {
                // The bare server name "examplevoip" is replaced by the own domain with a "voip."
                // prefix, so the own-domain check below matches it.
                if(applet.serverdomainandport.length()>0 && applet.serverdomainandport.equalsIgnoreCase("examplevoip")) applet.serverdomainandport="voip."+config.ownDomain;             
                }
                // This block must stay before the per-codec step, because it grants the
                // g729Permission of 2 that the g729 line needs. It must also stay before the
                // license gating at the end, which is skipped for the own domain. protocolMode is
                // raised to 7 only from values below 3.
                if(applet.serverdomainandport.indexOf(config.ownDomain)>=0){
                    if(ConfigStore.protocolMode<3) ConfigStore.protocolMode=7;
                    ConfigStore.g729Permission=2;
                    if(config.licenseLevel<40) config.licenseLevel = 40;
                    config.debugLog(5, "EVENT,set iswsptrt5 to "+ConfigStore.intToStr(ConfigStore.protocolMode));
                }else if(    (ConfigStore.protocolMode==7)    &&    (ConfigStore.previousProtocolMode>=0)    &&    (applet.GetFieldServer().indexOf(config.ownDomain)<0)    ){
                    ConfigStore.protocolMode=ConfigStore.previousProtocolMode;
                    config.debugLog(5, "EVENT,set iswsptrt6 to "+ConfigStore.intToStr(ConfigStore.protocolMode)+" "+applet.serverdomainandport);
                }
                if(nown2l==0){
                    // Each listed codec becomes 2, or stays 3 if it already was 3. Each unlisted
                    // codec becomes 1. Example: "pcma" leaves pcmuPref at 1 and sets pcmaPref to
                    // 2.
                    if(selectedcodecstr.indexOf(",1,")>=0) if(ConfigStore.pcmuPref>=3) ConfigStore.pcmuPref=3; else ConfigStore.pcmuPref=2; else ConfigStore.pcmuPref=1;
                    if(selectedcodecstr.indexOf(",2,")>=0) if(ConfigStore.pcmaPref>=3) ConfigStore.pcmaPref=3; else ConfigStore.pcmaPref=2; else ConfigStore.pcmaPref=1;
                    if(selectedcodecstr.indexOf(",3,")>=0) if(ConfigStore.gsmPref>=3) ConfigStore.gsmPref=3; else ConfigStore.gsmPref=2; else ConfigStore.gsmPref=1;
                    if(selectedcodecstr.indexOf(",4,")>=0) if(ConfigStore.ilbcPref>=3) ConfigStore.ilbcPref=3; else ConfigStore.ilbcPref=2; else ConfigStore.ilbcPref=1;
                    // g729 counts as listed only when g729Permission is above 1.
                    if(    (selectedcodecstr.indexOf(",8,")>=0)  &&  ConfigStore.g729Permission>1   ) if(ConfigStore.g729Pref>=3) ConfigStore.g729Pref=3; else ConfigStore.g729Pref=2; else ConfigStore.g729Pref=1;
                    // The speex and opus preferences are mirrored into the Local fields here.
                    // These are overwritten from the static values again after license gating.
                    if(selectedcodecstr.indexOf(",5,")>=0) {if(ConfigStore.speexPref>=3) { ConfigStore.speexPref=3; config.speexPrefLocal=3; } else { ConfigStore.speexPref=2; config.speexPrefLocal=2; } }else{ ConfigStore.speexPref=1; config.speexPrefLocal=1; }
                    if(selectedcodecstr.indexOf(",6,")>=0) {if(ConfigStore.speexWbPref>=3) { ConfigStore.speexWbPref=3; config.speexWbPrefLocal=3; } else { ConfigStore.speexWbPref=2; config.speexWbPrefLocal=2; } }else{ ConfigStore.speexWbPref=1; config.speexWbPrefLocal=1; }
                    if(selectedcodecstr.indexOf(",7,")>=0) {if(ConfigStore.speexUwbPref>=3) { ConfigStore.speexUwbPref=3; config.speexUwbPrefLocal=3; } else { ConfigStore.speexUwbPref=2; config.speexUwbPrefLocal=2; } }else{ ConfigStore.speexUwbPref=1; config.speexUwbPrefLocal=1; }
                    if(selectedcodecstr.indexOf(",10,")>=0)  {if(ConfigStore.opusPref>=3) { ConfigStore.opusPref=3; config.opusPrefLocal=3; } else { ConfigStore.opusPref=2; config.opusPrefLocal=2; } }else{ ConfigStore.opusPref=1; config.opusPrefLocal=1; }
                    if(selectedcodecstr.indexOf(",11,")>=0)  {if(ConfigStore.opusWbPref>=3) { ConfigStore.opusWbPref=3; config.opusWbPrefLocal=3; } else { ConfigStore.opusWbPref=2; config.opusWbPrefLocal=2; } }else{ ConfigStore.opusWbPref=1; config.opusWbPrefLocal=1; }
                    if(selectedcodecstr.indexOf(",12,")>=0)  {if(ConfigStore.opusSwbPref>=3) { ConfigStore.opusSwbPref=3; config.opusSwbPrefLocal=3; } else { ConfigStore.opusSwbPref=2; config.opusSwbPrefLocal=2; } }else{ ConfigStore.opusSwbPref=1; config.opusSwbPrefLocal=1; }
                    if(selectedcodecstr.indexOf(",13,")>=0)  {if(ConfigStore.opusUwbPref>=3) { ConfigStore.opusUwbPref=3; config.opusUwbPrefLocal=3; } else { ConfigStore.opusUwbPref=2; config.opusUwbPrefLocal=2; } }else{ ConfigStore.opusUwbPref=1; config.opusUwbPrefLocal=1; }
                }
                applet.PutToDebugLog(5, "EVENT,cdf "+ConfigStore.intToStr(ConfigStore.g729Permission)+" "+ConfigStore.intToStr(ConfigStore.g729Pref)+" "+(nown2l!=0 ? "true " : "false ")+ConfigStore.intToStr(ConfigStore.protocolMode)+" "+ConfigStore.intToStr(config.getPerformanceScore())+" "+selectedcodecstr);
            }
            // The preferred codec is applied after the list, so it raises one codec to 3 even when
            // the list left it at 1. ConfigStore.defaultPrefCodec is used only when the setting is
            // empty, and it is not trimmed or lowercased here. Example: codec "pcma" with
            // prefcodec "g711" ends with pcmuPref 3 and pcmaPref 2.
            String prefcodec=config.getSetting("prefcodec").trim().toLowerCase();
            if(prefcodec.length()<1){
                if(ConfigStore.defaultPrefCodec.length()>0) prefcodec=ConfigStore.defaultPrefCodec;
            }
            if(prefcodec.length()>0){
                if(       prefcodec.equals("g719") || prefcodec.equals("g.719") ) ConfigStore.g729Pref=3;
                    else if( prefcodec.equals("gsm") ) ConfigStore.gsmPref=3;
                    else if( prefcodec.equals("ilbc") || prefcodec.equals("lbc")) ConfigStore.ilbcPref=3;
                    else if( prefcodec.equals("pcma") ) ConfigStore.pcmaPref=3;
                    else if( prefcodec.equals("pcmu") ) ConfigStore.pcmuPref=3;
                    else if( prefcodec.equals("g711") || prefcodec.equals("g.711") ) { ConfigStore.pcmuPref=3; ConfigStore.pcmaPref=2; }
                    else if( prefcodec.equals("speex") ) { ConfigStore.speexPref=3; config.speexPrefLocal=3; }
                    else if( prefcodec.equals("speexwb") ) { ConfigStore.speexWbPref=3; config.speexWbPrefLocal=3; }
                    else if( prefcodec.equals("speexuwb") ) { ConfigStore.speexUwbPref=3; config.speexUwbPrefLocal=3; }
                    else if( prefcodec.equals("opus") ) { ConfigStore.opusPref=3; config.opusPrefLocal=3; }
                    else if( prefcodec.equals("opuswb") ) { ConfigStore.opusWbPref=3; config.opusWbPrefLocal=3; }
                    else if( prefcodec.equals("opusuwb") ) { ConfigStore.opusUwbPref=3; config.opusUwbPrefLocal=3; }
                    else if( prefcodec.equals("opusswb") ) { ConfigStore.opusSwbPref=3; config.opusSwbPrefLocal=3; }
            }
            // Without g729 permission the g729 preference is cleared, whatever the list or
            // prefcodec said.
            if(ConfigStore.g729Pref>0){ if(ConfigStore.g729Permission<1) ConfigStore.g729Pref=0; }
            // Reached only when nothing above threw. A failure earlier leaves the preferences as
            // far as they got.
            if(config.codecInitState==0) config.codecInitState=2;
        }catch(Throwable ettx){ }
        try{
            // -1 is passed as the fallback, and any negative value leaves plcEnabled unchanged. 0
            // disables PLC and 1 or more enables it. plcEnabledOrig records the result.
            config.plcSetting=ConfigStore.parseIntOr(config.getSettingOrDefault("plc_orig",""),-1);
            if(config.plcSetting>=0){ if(config.plcSetting<1){ config.plcEnabled=false; }else{ config.plcEnabled=true; } }
            config.plcEnabledOrig=config.plcEnabled;
           // The current values are passed as fallbacks, so a missing or unparsable key keeps what
           // was there.
           config.denoiseSetting=ConfigStore.parseIntOr(config.getSettingOrDefault("denoise_orig","").toLowerCase().trim(),config.denoiseSetting);
           config.agcSetting=ConfigStore.parseIntOr(config.getSettingOrDefault("agc_orig","").toLowerCase().trim(),config.agcSetting);
           config.aecCalculated=ConfigStore.parseIntOr(config.getSettingOrDefault("doaeccalculated",""), config.aecCalculated);
            config.aecOrig=config.getSetting("aec_orig");
    if(config.getSettingOrDefault("agc_orig","").length()>0){
        String sc=","+config.getSetting("aec_orig")+",";
        applet.PutToDebugLog(5, "EVENT, selected aec is "+sc);
        boolean javaaec=false;
        boolean aecnative=false;
        boolean aecorig=false;
        boolean aecfast=false;
        boolean agcnative=false;
        boolean denoisenative=false;
        // Only the first match in the order -1, 0, 1, 2, 3, 4 is taken, so at most one mode flag
        // is set. For example ",2,4," selects only the native AEC mode.
        if(sc.indexOf(",-1,")>=0) javaaec=true;
        else if(sc.indexOf(",0,")>=0) aecorig=true;
        else if(sc.indexOf(",1,")>=0) aecfast=true;
        else if(sc.indexOf(",2,")>=0) aecnative=true;
        else if(sc.indexOf(",3,")>=0) denoisenative=true;
        else if(sc.indexOf(",4,")>=0) agcnative=true;

        // An empty or unrecognised aec_orig falls back to the Java AEC mode.
        if((javaaec==false) && (aecorig==false) && (aecfast==false) && (aecnative==false) && (denoisenative==false) && (agcnative==false) ) javaaec=true;        
        if(javaaec) { aecnative=false; aecfast=false; aecorig=false; denoisenative=false;agcnative=false; }
        if(aecorig && (javaaec || aecfast || aecnative || denoisenative || agcnative)) aecorig=false;

        // Baseline is off. The native-only modes (2, 3, 4) never raise aecOrigMode, so the ladder
        // below keeps aec at 0 for them.
        applet.PutToDebugLog(5, "EVENT, aeccfg aec dis 1"); config.aec=0; config.aecOrigMode=0;
        if(aecorig) { config.aecOrigMode=0; config.aec=0; applet.PutToDebugLog(5, "EVENT, aeccfg aec dis 2"); }
        else if(aecfast) { config.aecOrigMode=2; config.aec=2; }
        else if(javaaec) { config.aecOrigMode=1; config.aec=1; }
        // Native flags are only raised to 2 here. Mode 0 is the one case that clears all three.
        if(aecorig) { config.aecFast=0; config.aecNative=0; config.agcNative=0; }
        else if(denoisenative) config.aecFast=2;
        else if(aecnative) config.aecNative=2;
        else if(agcnative) config.agcNative=2;
        // Decides aec top-down, and the first match wins. aecOrigMode 0 turns it off, and 2 sets
        // it to 1, replacing the 2 set above. For mode 1, aecCalculated decides (1 off, 2 on)
        // unless aecBias reaches 18 the other way. After that a bias of at least 9 decides, and
        // only then the performance score. Example: bias -10 with aecCalculated 1 gives 0, and
        // bias -20 with aecCalculated 1 gives 1. With bias 0 and aecCalculated 0, aec needs a
        // score above 1150 when agc and denoise are both at most 1, otherwise above 850.
        if(config.aecOrigMode<1){ config.aec=0; applet.PutToDebugLog(5, "EVENT, aeccfg aec dis 3"); }else if(config.aecOrigMode>1){ config.aec=1; }else if((config.aecBias>=0) && (config.aecCalculated==1)){ config.aec=0; applet.PutToDebugLog(5, "EVENT, aeccfg aec dis 4");
        }else if((config.aecBias<=0) && (config.aecCalculated==2)){ config.aec=1;
        }else if(config.aecBias<=-18){ config.aec=1; }else if(config.aecBias>=18){ config.aec=0; applet.PutToDebugLog(5, "EVENT, aeccfg aec dis 5"); }else if(config.aecCalculated==1){ config.aec=0; applet.PutToDebugLog(5, "EVENT, aeccfg aec dis 6"); }else if(config.aecCalculated==2){ config.aec=1; }else if(config.aecBias<=-9){ config.aec=1; }else if(config.aecBias>=9){ config.aec=0; applet.PutToDebugLog(5, "EVENT, aeccfg aec dis 7"); }
        else if((config.agcSetting<=1) && (config.denoiseSetting<=1)){ if(config.getPerformanceScore()>1150){ config.aec=1; }else{config.aec=0; applet.PutToDebugLog(5, "EVENT, aeccfg aec dis 9"); } } else { if(config.getPerformanceScore()>850){ config.aec=1; }else{ config.aec=0; applet.PutToDebugLog(5, "EVENT, aeccfg aec dis 8"); } }

        // In Java AEC mode, a value of 1 for aecFast or aecNative is resolved from the score.
        // Example: with aec 1, a score of 900 gives aecFast 0, while with aec 0 the same score
        // gives 2. agcNative is always cleared in this mode.
        if(javaaec){
            if(config.aecFast    ==1){
                if((config.aec == 1) && (config.getPerformanceScore()<1000)) config.aecFast=0;
                else if((config.aec > 1) && (config.getPerformanceScore()<750)) config.aecFast=0;
                else if(config.getPerformanceScore()>750) config.aecFast=2;
                else config.aecFast=0;
            }
            // A score above 550 turns native AEC to 2, otherwise it is cleared.
            if(config.aecNative==1){ if(config.getPerformanceScore()>550) config.aecNative = 2; else config.aecNative = 0; }
            config.agcNative=0;
        }
    }
            // Must run after aec is decided, since the automatic branch reads it. A setting of 0
            // or less turns denoise off, 2 gives level 1, and 3 or more gives level 2. A setting
            // of 1 picks from the score: when aec is off and agc is at most 1, above 1600 gives 2
            // and above 1350 gives 1; otherwise the thresholds are 1450 and 1250. The native level
            // is left alone in automatic mode and whenever nativeAudioMode is 1.
            if(config.getSettingOrDefault("denoise_orig","").length()>0){
                if(config.denoiseSetting<1){ config.denoise=0; config.denoiseNativeLevel=0;}
                else if(config.denoiseSetting>2){ config.denoise=2; if(config.nativeAudioMode!=1) config.denoiseNativeLevel=2;}
                else if(config.denoiseSetting>1){ config.denoise=1; if(config.nativeAudioMode!=1) config.denoiseNativeLevel=1;}
                else{
                    if((config.aec<=0)&&(config.agcSetting<=1)&&(config.agcSetting<=1)){
                        if(config.getPerformanceScore()>1600){ config.denoise=2;}
                        else if(config.getPerformanceScore()>1350){ config.denoise=1;}
                        else{ config.denoise=0; }
                    }else{
                        if(config.getPerformanceScore()>1450){ config.denoise=2;}
                        else if(config.getPerformanceScore()>1250){ config.denoise=1;}
                        else{ config.denoise=0; }
                    }
                }
            }
            if(config.getSettingOrDefault("agc_orig","").length()>0){
                // Uses the same scale as denoise, and must run after both aec and denoise are
                // settled. In automatic mode with aec on, a score above 1550 gives 2 and above
                // 1100 gives 1. With aec off, the lower step needs more than 1300.
                if(config.agcSetting<1){ config.agcNativeLevel=0; config.agc=0; }else if(config.agcSetting>2){ if(config.nativeAudioMode!=1) config.agcNativeLevel=2; config.agc=2; }
                else if(config.agcSetting>1){ if(config.nativeAudioMode!=1) config.agcNativeLevel=1; config.agc=1; }
                else{
                    if(config.aec>0){
                        if((config.denoise>1) && (config.getPerformanceScore()>1400)) config.agc=2;
                        if(config.getPerformanceScore()>1550){ config.agc=2;}else if(config.getPerformanceScore()>1100){ config.agc=1;}else{ config.agc=0; }
                    }else{
                        if(config.getPerformanceScore()>1550){ config.agc=2;}else if(config.getPerformanceScore()>1300){ config.agc=1;}else{ config.agc=0; }
                    }
                }
            }
            applet.PutToDebugLog(5, "EVENT, autovalues aec: "+ConfigStore.intToStr(config.aec)+", aecfast: "+ConfigStore.intToStr(config.aecFast)+", aecnative: "+ConfigStore.intToStr(config.aecNative)+", aecorig: "+ConfigStore.intToStr(config.aecOrigMode)+", agc: "+ConfigStore.intToStr(config.agc)+", denoise: "+ConfigStore.intToStr(config.denoise)+", plc: "+ConfigStore.boolToStr(config.plcEnabled));
        }catch(Throwable et){ }
        try{
            // Wideband speex and opus are capped at 1, not 0. This happens only when the limit is
            // enabled, at least one codec in the list below is above 1, and shouldLimitWideband
            // agrees. A wideband-only selection is therefore never capped here.
            if(config.codecLimitEnabled){
                // only when some narrowband codec is preferred
                if(     (ConfigStore.ilbcPref>1)
                    ||     (ConfigStore.pcmaPref>1)
                    ||     (ConfigStore.pcmuPref>1)
                    ||     (ConfigStore.g729Pref>1)
                    ||     (ConfigStore.speexPref>1)
                    ||     (ConfigStore.opusPref>1)
                    ||     (ConfigStore.gsmPref>1)
                    ){
                    if(config.shouldLimitWideband()){
                        if(ConfigStore.speexWbPref>1) ConfigStore.speexWbPref=1;
                        if(ConfigStore.speexUwbPref>1) ConfigStore.speexUwbPref=1;
                        if(config.speexWbPrefLocal>1) config.speexWbPrefLocal=1;
                        if(config.speexUwbPrefLocal>1) config.speexUwbPrefLocal=1;
                        if(ConfigStore.opusWbPref>1) ConfigStore.opusWbPref=1;
                        if(ConfigStore.opusUwbPref>1) ConfigStore.opusUwbPref=1;
                        if(ConfigStore.opusSwbPref>1) ConfigStore.opusSwbPref=1;
                        if(config.opusWbPrefLocal>1) config.opusWbPrefLocal=1;
                        if(config.opusUwbPrefLocal>1) config.opusUwbPrefLocal=1;
                        if(config.opusSwbPrefLocal>1) config.opusSwbPrefLocal=1;
                    }
                }
            }
            // Runs after the automatic choices and overrides them. Without audio processing
            // support, aec, denoise, agc and audioProcessingLevel all become 0.
            if(!config.isAudioProcessingSupported()) { applet.PutToDebugLog(5, "EVENT, aeccfg aec dis 10"); config.aec=0; config.denoise=0; config.audioProcessingLevel=0; config.agc=0; }
            // License gating, skipped when the server is in the own domain. Below 40 removes g729,
            // the wideband codecs and the advanced media and signaling flags. At 20 or less it
            // also removes speex, opus, gsm and extraCodecLevel. Below 50 removes ilbc. Example:
            // level 30 keeps speex, opus and gsm but drops ilbc, g729 and wideband.
            if(applet.serverdomainandport.indexOf(config.ownDomain)<0){
                if(config.licenseLevel<40) ConfigStore.g729Pref=0;
                if(config.licenseLevel<40) ConfigStore.speexWbPref=0;
                if(config.licenseLevel<40) ConfigStore.speexUwbPref=0;
                if(config.licenseLevel<=20) ConfigStore.speexPref=0;
                if(config.licenseLevel<40) ConfigStore.opusWbPref=0;
                if(config.licenseLevel<40) ConfigStore.opusUwbPref=0;
                if(config.licenseLevel<40) ConfigStore.opusSwbPref=0;
                if(config.licenseLevel<=20) ConfigStore.opusPref=0;
                if(config.licenseLevel<=20) ConfigStore.gsmPref=0;
                if(config.licenseLevel<40) config.advancedMediaEnabled=false;
                if(config.licenseLevel<50) ConfigStore.ilbcPref=0;
                if(config.licenseLevel<=20) config.extraCodecLevel=0;
                if(config.licenseLevel<40) config.advancedSignalingEnabled=false;
            }
            // Resyncs the Local copies from the static values after gating, so earlier Local
            // writes do not outlive a cleared preference.
            config.speexPrefLocal=ConfigStore.speexPref;
            config.speexWbPrefLocal=ConfigStore.speexWbPref;
            config.speexUwbPrefLocal=ConfigStore.speexUwbPref;
            config.opusPrefLocal=ConfigStore.opusPref;
            config.opusWbPrefLocal=ConfigStore.opusWbPref;
            config.opusUwbPrefLocal=ConfigStore.opusUwbPref;
            config.opusSwbPrefLocal=ConfigStore.opusSwbPref;
            // Load failures are applied before the pcmu fallback below. If this clears the only
            // codec above 1, pcmuPref is set to 2.
            if(config.g729LoadFailed==1){ applet.PutToDebugLog(3, "WARNING,disabling codec because cannot load"); ConfigStore.g729Pref=0; }
            if(config.gsmLoadFailed==1){ ConfigStore.gsmPref=0; }

            // fall back to pcmu when no codec is preferred
            if((ConfigStore.ilbcPref<2)&&(ConfigStore.pcmaPref<2)&&(ConfigStore.pcmuPref<2))
                if((ConfigStore.g729Pref<2)&&(ConfigStore.speexPref<2))
                    if((ConfigStore.gsmPref<2)&&(ConfigStore.speexWbPref<2)&&(ConfigStore.speexUwbPref<2))
                        if(ConfigStore.opusPref<2)
                             if(ConfigStore.opusWbPref<2)
                                 if(ConfigStore.opusUwbPref<2)
                                     if(ConfigStore.opusSwbPref<2)
                                         { ConfigStore.pcmuPref=2; }

        }catch(Throwable ix){ config.logError(3,"init 0002",ix); }
        // Runs after all media values are settled and before any look and feel or colour is
        // applied.
        if(config.loadSettingsOnInit) applet.LoadSettings();
    // Look and feel and colours are applied only when the GUI is enabled.
    if(ConfigStore.guiEnabled){
        try{
            // Names are matched ignoring case, and an unknown name leaves the look and feel as it
            // is. "nimbus" does nothing when no installed look and feel has that name. Any failure
            // of setLookAndFeel is swallowed.
            String laf=config.getSettingOrDefault("lookandfeel","").trim(); if(laf.length()>0){
                if(laf.equalsIgnoreCase("motif")){
                    UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
                }else if(laf.equalsIgnoreCase("nimbus")){
                        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                            if ("Nimbus".equals(info.getName())) {
                                UIManager.setLookAndFeel(info.getClassName());
                                break;
                            }
                        }
                }else if(laf.equalsIgnoreCase("metal")){
                    UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
                }else if(laf.equalsIgnoreCase("windows")){
                    UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
                }else if(laf.equalsIgnoreCase("mac")){
                    UIManager.setLookAndFeel("javax.swing.plaf.mac.MacLookAndFeel");
                }else if(laf.equalsIgnoreCase("platform")){ //same as system
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }else if(laf.equalsIgnoreCase("system")){ //same as platform
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
            } 
        }catch(Throwable e){ }
        try{
            String cfg=config.getSettingOrDefault("color_background","");
            // The raw setting is stored even when empty. "black" also switches the default text
            // colour to white and applies it to label5 before the background is parsed.
            applet.color_background=cfg;
            if((cfg!=null)&&(cfg.toLowerCase().equalsIgnoreCase("black"))){        
                applet.deftextcolor=Color.white;
                applet.label5.setForeground(applet.deftextcolor);
            }
            // The component's current colour is passed as the parse fallback.
            if(cfg.length()>0){ applet.setBackground(config.parseColor(cfg,applet.getBackground())); }
        }catch(Throwable e){ }
        try{
            String cfg=config.getSettingOrDefault("color_foreground","");
            if(cfg.length()>0){ applet.setForeground(config.parseColor(cfg,applet.getForeground())); }
        }catch(Throwable e){ }
        try{
            String cfg=config.getSettingOrDefault("color_label_background","");
            applet.color_label_background=cfg;
            // Each colour group has its own try block. A failure in one group does not stop the
            // later groups, but it does stop the remaining widgets of that group.
            if(cfg.length()>0){ applet.label1.setBackground(config.parseColor(cfg,applet.label1.getBackground()));
                applet.label2.setBackground(config.parseColor(cfg,applet.label2.getBackground()));
                applet.label3.setBackground(config.parseColor(cfg,applet.label3.getBackground()));
                applet.label4.setBackground(config.parseColor(cfg,applet.label4.getBackground()));
                applet.label5.setBackground(config.parseColor(cfg,applet.label5.getBackground()));
                applet.label7.setBackground(config.parseColor(cfg,applet.label7.getBackground()));
                applet.jLabel2.setBackground(config.parseColor(cfg,applet.jLabel2.getBackground()));
                applet.jLabel3.setBackground(config.parseColor(cfg,applet.jLabel3.getBackground()));
                applet.label7.setBackground(config.parseColor(cfg,applet.label7.getBackground()));
            }
        }catch(Throwable e){ }
        try{
            String cfg=config.getSettingOrDefault("color_label_foreground","");
            applet.color_label_foreground=cfg;
            if(cfg.length()>0){
                applet.label1.setForeground(config.parseColor(cfg,applet.label1.getForeground()));
                applet.label2.setForeground(config.parseColor(cfg,applet.label2.getForeground()));
                applet.label3.setForeground(config.parseColor(cfg,applet.label3.getForeground()));
                applet.label4.setForeground(config.parseColor(cfg,applet.label4.getForeground()));
                applet.label5.setForeground(config.parseColor(cfg,applet.label5.getForeground()));
                applet.label7.setForeground(config.parseColor(cfg,applet.label7.getForeground()));
                applet.jLabel2.setForeground(config.parseColor(cfg,applet.jLabel2.getForeground()));
                applet.jLabel3.setForeground(config.parseColor(cfg,applet.jLabel3.getForeground()));
                applet.label7.setForeground(config.parseColor(cfg,applet.label7.getForeground()));
            }
        }catch(Throwable e){ }
        try{
            String cfg=config.getSettingOrDefault("color_edit_background","");
            applet.color_edit_background=cfg;
            if(cfg.length()>0){ applet.field_username.setBackground(config.parseColor(cfg,applet.field_username.getBackground()));
                applet.field_server.setBackground(config.parseColor(cfg,applet.field_server.getBackground()));
                applet.field_password.setBackground(config.parseColor(cfg,applet.field_password.getBackground()));
                applet.field_callto.setBackground(config.parseColor(cfg,applet.field_callto.getBackground()));
            }
        }catch(Throwable e){ }
        try{
            String cfg=config.getSettingOrDefault("color_edit_foreground","");
            applet.color_edit_foreground=cfg;
            if(cfg.length()>0){ applet.field_username.setForeground(config.parseColor(cfg,applet.field_username.getBackground()));
                applet.field_server.setForeground(config.parseColor(cfg,applet.field_server.getBackground()));
                applet.field_password.setForeground(config.parseColor(cfg,applet.field_password.getBackground()));
                applet.field_callto.setForeground(config.parseColor(cfg,applet.field_callto.getBackground()));
            }
        }catch(Throwable e){ }
        try{
            String cfg=config.getSettingOrDefault("color_buton_background","");
            applet.color_buton_background=cfg;
            if(cfg.length()>0){ applet.jButton14.setBackground(config.parseColor(cfg,applet.jButton14.getBackground()));
                applet.jButton15.setBackground(config.parseColor(cfg,applet.jButton15.getBackground()));
                applet.jButton16.setBackground(config.parseColor(cfg,applet.jButton16.getBackground()));
                applet.jButton23.setBackground(config.parseColor(cfg,applet.jButton23.getBackground()));
                applet.button1.setBackground(config.parseColor(cfg,applet.button1.getBackground()));
                applet.jButton20.setBackground(config.parseColor(cfg,applet.jButton20.getBackground()));
                applet.jButton21.setBackground(config.parseColor(cfg,applet.jButton21.getBackground()));
                applet.jButton22.setBackground(config.parseColor(cfg,applet.jButton22.getBackground()));
                applet.jButton24.setBackground(config.parseColor(cfg,applet.jButton24.getBackground()));
                applet.jButton13.setBackground(config.parseColor(cfg,applet.jButton13.getBackground()));
                applet.button2.setBackground(config.parseColor(cfg,applet.button2.getBackground()));
                applet.jButton18.setBackground(config.parseColor(cfg,applet.jButton18.getBackground()));
                applet.jButton25.setBackground(config.parseColor(cfg,applet.jButton25.getBackground()));
                applet.jButton17.setBackground(config.parseColor(cfg,applet.jButton17.getBackground()));
                applet.jButton19.setBackground(config.parseColor(cfg,applet.jButton19.getBackground()));
            }
        }catch(Throwable e){ }
        try{
            String cfg=config.getSettingOrDefault("color_buton_foreground","");
            applet.color_buton_foreground=cfg;
            if(cfg.length()>0){ applet.jButton14.setForeground(config.parseColor(cfg,applet.jButton14.getForeground()));
                applet.jButton15.setForeground(config.parseColor(cfg,applet.jButton15.getForeground()));
                applet.jButton16.setForeground(config.parseColor(cfg,applet.jButton16.getForeground()));
                applet.jButton23.setForeground(config.parseColor(cfg,applet.jButton23.getForeground()));
                applet.button1.setForeground(config.parseColor(cfg,applet.button1.getForeground()));
                applet.jButton20.setForeground(config.parseColor(cfg,applet.jButton20.getForeground()));
                applet.jButton21.setForeground(config.parseColor(cfg,applet.jButton21.getForeground()));
                applet.jButton22.setForeground(config.parseColor(cfg,applet.jButton22.getForeground()));
                applet.jButton24.setForeground(config.parseColor(cfg,applet.jButton24.getForeground()));
                applet.jButton13.setForeground(config.parseColor(cfg,applet.jButton13.getForeground()));
                applet.button2.setForeground(config.parseColor(cfg,applet.button2.getForeground()));
                applet.jButton18.setForeground(config.parseColor(cfg,applet.jButton18.getForeground()));
                applet.jButton25.setForeground(config.parseColor(cfg,applet.jButton25.getForeground()));
                applet.jButton17.setForeground(config.parseColor(cfg,applet.jButton17.getForeground()));
                applet.jButton19.setForeground(config.parseColor(cfg,applet.jButton19.getForeground()));
            }
        }catch(Throwable e){ }
        try{
            String cfg=config.getSettingOrDefault("color_buton_dial_background","");
            // Dial button colours are applied but not stored on the applet, unlike most other
            // groups.
            if(cfg.length()>0){ applet.jButton1.setBackground(config.parseColor(cfg,applet.jButton1.getBackground()));
                applet.jButton2.setBackground(config.parseColor(cfg,applet.jButton2.getBackground()));
                applet.jButton3.setBackground(config.parseColor(cfg,applet.jButton3.getBackground()));
                applet.jButton4.setBackground(config.parseColor(cfg,applet.jButton4.getBackground()));
                applet.jButton5.setBackground(config.parseColor(cfg,applet.jButton5.getBackground()));
                applet.jButton6.setBackground(config.parseColor(cfg,applet.jButton6.getBackground()));
                applet.jButton7.setBackground(config.parseColor(cfg,applet.jButton7.getBackground()));
                applet.jButton8.setBackground(config.parseColor(cfg,applet.jButton8.getBackground()));
                applet.jButton9.setBackground(config.parseColor(cfg,applet.jButton9.getBackground()));
                applet.jButton10.setBackground(config.parseColor(cfg,applet.jButton10.getBackground()));
                applet.jButton11.setBackground(config.parseColor(cfg,applet.jButton11.getBackground()));
                applet.jButton12.setBackground(config.parseColor(cfg,applet.jButton12.getBackground()));
                applet.jButton1.setBackground(config.parseColor(cfg,applet.jButton1.getBackground()));
                applet.jButton1.setBackground(config.parseColor(cfg,applet.jButton1.getBackground()));
                applet.jButton1.setBackground(config.parseColor(cfg,applet.jButton1.getBackground()));
            }
        }catch(Throwable e){ }
        try{
            String cfg=config.getSettingOrDefault("color_buton_dial_foreground","");
            if(cfg.length()>0){ applet.jButton1.setForeground(config.parseColor(cfg,applet.jButton1.getForeground()));
                applet.jButton2.setForeground(config.parseColor(cfg,applet.jButton2.getForeground()));
                applet.jButton3.setForeground(config.parseColor(cfg,applet.jButton3.getForeground()));
                applet.jButton4.setForeground(config.parseColor(cfg,applet.jButton4.getForeground()));
                applet.jButton5.setForeground(config.parseColor(cfg,applet.jButton5.getForeground()));
                applet.jButton6.setForeground(config.parseColor(cfg,applet.jButton6.getForeground()));
                applet.jButton7.setForeground(config.parseColor(cfg,applet.jButton7.getForeground()));
                applet.jButton8.setForeground(config.parseColor(cfg,applet.jButton8.getForeground()));
                applet.jButton9.setForeground(config.parseColor(cfg,applet.jButton9.getForeground()));
                applet.jButton10.setForeground(config.parseColor(cfg,applet.jButton10.getForeground()));
                applet.jButton11.setForeground(config.parseColor(cfg,applet.jButton11.getForeground()));
                applet.jButton12.setForeground(config.parseColor(cfg,applet.jButton12.getForeground()));
                applet.jButton1.setForeground(config.parseColor(cfg,applet.jButton1.getForeground()));
                applet.jButton1.setForeground(config.parseColor(cfg,applet.jButton1.getForeground()));
                applet.jButton1.setForeground(config.parseColor(cfg,applet.jButton1.getForeground()));
            }
        }catch(Throwable e){ }
        try{
            String cfg=config.getSettingOrDefault("color_other_background","");
            if(cfg.length()>0){
                applet.jCheckBox1.setBackground(config.parseColor(cfg,applet.jCheckBox1.getBackground()));
                applet.jSlider1.setBackground(config.parseColor(cfg,applet.jSlider1.getBackground()));
                applet.jSlider2.setBackground(config.parseColor(cfg,applet.jSlider2.getBackground()));
                applet.jSlider3.setBackground(config.parseColor(cfg,applet.jSlider3.getBackground()));
                applet.jSlider4.setBackground(config.parseColor(cfg,applet.jSlider4.getBackground()));
            }
        }catch(Throwable e){ }
        try{
            String cfg=config.getSettingOrDefault("color_other_foreground","");
            applet.color_other_foreground=cfg;
            if(cfg.length()>0){
                applet.jCheckBox1.setForeground(config.parseColor(cfg,applet.jCheckBox1.getForeground()));
                applet.jSlider1.setForeground(config.parseColor(cfg,applet.jSlider1.getForeground()));
                applet.jSlider2.setForeground(config.parseColor(cfg,applet.jSlider2.getForeground()));
                applet.jSlider3.setForeground(config.parseColor(cfg,applet.jSlider3.getForeground()));
                applet.jSlider4.setForeground(config.parseColor(cfg,applet.jSlider4.getForeground()));
            }
        }catch(Throwable e){ }
        try{
            // Relabels jButton23 only when video is both supported and a device is available.
            if( (ConfigStore.videoSupported) && (ConfigStore.videoDeviceAvailable) ){
                applet.jButton23.setText("Settings");
                applet.jButton23.setToolTipText("Select audio and video device");
            }

            Color cfgcolor;
            String cfg=config.getSettingOrDefault("color_status","");
            cfgcolor=config.parseColor(cfg,Color.yellow);
            // This is an identity comparison. The status colour counts as configured whenever
            // parseColor returns any object other than the Color.yellow instance passed in. In
            // that case status colours are turned off and both status labels use the configured
            // colour.
            if(cfgcolor!=Color.yellow){
                applet.usestatuscolors=false;
                applet.label5.setForeground(cfgcolor);
                applet.jLabel1xx.setForeground(cfgcolor);
            }
        }catch(Throwable e){  }
    
    }
    }

}
