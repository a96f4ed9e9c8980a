// Stand-in for the platform class kd.bos.inte.api.IInteService, written from this project's calls.
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {

    List<EnabledLang> getMultiLangEnabledLang();
}
